/*
 * Applies a coupon at checkout. It marks the request busy, clears any old error, saves the current
 * address and shipping choice, then asks the cart API to apply the code. The returned total goes
 * into state. Any failure becomes the error message, and the busy flag is reset on every path.
 */
package ir.prinera.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.prinera.app.data.remote.CartApi

internal suspend fun applyCouponAction(
    context: Context,
    isApplyingCoupon: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    address: MutableState<String>,
    city: MutableState<String>,
    selectedProvince: MutableState<IranProvince>,
    postcode: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    shippingName: MutableState<String>,
    couponCode: MutableState<String>,
    totalPrice: MutableState<String>,
    appliedCoupon: MutableState<String>
) {
    isApplyingCoupon.value = true
    errorMessage.value = null

    try {
        // This runs before the coupon request, so if it throws, the coupon is never sent.
        updateAddressAndShipping(
            context,
            firstName,
            lastName,
            address,
            city,
            selectedProvince,
            postcode,
            phone,
            email,
            shippingName
        )

        val response = CartApi.applyCoupon(context, couponCode.value)
        readTotal(totalPrice, response)
        // Only this stored copy is trimmed, while the API received the raw input, and it is set
        // only after readTotal succeeds.
        appliedCoupon.value = couponCode.value.trim()
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "اعمال کد تخفیف ناموفق بود"
    } finally {
        isApplyingCoupon.value = false
    }
}
