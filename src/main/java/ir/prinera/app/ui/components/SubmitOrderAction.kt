/*
 * Places an order from the checkout form. It saves the address and shipping, re-reads the cart for
 * the final total, builds billing and shipping addresses from the same fields, and submits the
 * order with that total. On success it passes the order number, total and status through the
 * current back-stack entry's saved state, then opens the payment screen. Any exception becomes the
 * error message, and the busy flag is cleared on every path.
 */
package ir.prinera.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import ir.prinera.app.data.remote.CartApi
import ir.prinera.app.navigation.Screen

internal suspend fun submitOrderAction(
    context: Context,
    navController: NavController,
    isSubmitting: MutableState<Boolean>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    address: MutableState<String>,
    city: MutableState<String>,
    selectedProvince: MutableState<IranProvince>,
    postcode: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    shippingName: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    isSubmitting.value = true
    try {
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

        // Re-read the cart so the total reflects the updated address and shipping
        val finalCart = CartApi.getCart(context)
        val totalPrice = readString(finalCart.getAsJsonObject("totals"), "total_price")
        // A blank total stops here, before placeOrder is called, so no order is sent without an
        // amount.
        if (totalPrice.isBlank()) throw Exception("مبلغ نهایی از ووکامرس دریافت نشد")

        val billing = createAddress(firstName, lastName, address, city, selectedProvince, postcode, phone, email, true)
        val shipping = createAddress(firstName, lastName, address, city, selectedProvince, postcode, phone, email, false)

        val order = CartApi.placeOrder(context, billing, shipping, totalPrice)
        val orderId = readString(order, "order_id")
        // When order_number is blank it falls back to order_id, and the next line throws only if
        // both are blank. The status is not checked and may be blank.
        val orderNumber = readString(order, "order_number").ifBlank { orderId }
        if (orderNumber.isBlank()) throw Exception("شماره سفارش از ووکامرس دریافت نشد")
        val orderStatus = readString(order, "status")

        // Store as Strings for Navigation
        navController.currentBackStackEntry?.savedStateHandle?.set("payment_order_number", orderNumber)
        navController.currentBackStackEntry?.savedStateHandle?.set("payment_total", totalPrice)
        navController.currentBackStackEntry?.savedStateHandle?.set("payment_order_status", orderStatus)
        // All three values are written on the entry being left before navigating, so they are
        // already set when the payment route opens.
        navController.navigate(Screen.Payment.route)

    } catch (e: Exception) {
        errorMessage.value = e.message ?: "ثبت سفارش انجام نشد"
    } finally {
        isSubmitting.value = false
    }
}
