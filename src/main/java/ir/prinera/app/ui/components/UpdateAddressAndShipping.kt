/*
 * Builds WooCommerce billing and shipping addresses from the checkout form's state, sends them to
 * the cart, then picks a shipping rate by its display name. createAddress turns the form fields
 * into one address object, and updateAddressAndShipping calls it twice, once per address, before
 * matching shippingName against each shipping package's rates. Every CartApi call returns the
 * cart, and the last one returned is what the caller gets.
 */
package ir.prinera.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import ir.prinera.app.data.remote.CartApi

/**
 * A WooCommerce address from the checkout form; only the billing address carries the email.
 */
internal fun createAddress(
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    address: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<IranProvince>,
    postcode: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    isBilling: Boolean
): JsonObject = JsonObject().apply {
    // Each text field is trimmed before sending; the province goes out as its code and the country
    // is always IR.
    addProperty("first_name", firstName.value.trim())
    addProperty("last_name", lastName.value.trim())
    addProperty("address_1", address.value.trim())
    addProperty("city", city.value.trim())
    addProperty("state", province.value.code)
    addProperty("postcode", postcode.value.trim())
    addProperty("country", "IR")
    addProperty("phone", phone.value.trim())
    if (isBilling) addProperty("email", email.value.trim())
}

/**
 * Saves both addresses on the cart, then selects the shipping rate named shippingName (when one is
 * named and the cart offers it). Returns the latest cart.
 */
internal suspend fun updateAddressAndShipping(
    context: Context,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    address: MutableState<String>,
    city: MutableState<String>,
    selectedProvince: MutableState<IranProvince>,
    postcode: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    shippingName: MutableState<String>
): JsonObject {
    var cart = CartApi.updateCustomer(
        context,
        createAddress(firstName, lastName, address, city, selectedProvince, postcode, phone, email, true),
        createAddress(firstName, lastName, address, city, selectedProvince, postcode, phone, email, false)
    )
    // A blank name skips rate selection and returns the cart exactly as updateCustomer left it.
    if (shippingName.value.isBlank()) return cart

    // The top-level shipping_rates lists packages, each holding its own shipping_rates; if either
    // array is missing, that level is skipped.
    cart.getAsJsonArray("shipping_rates")?.forEach { element ->
        val shippingPackage = element.asJsonObject
        val rate = shippingPackage.getAsJsonArray("shipping_rates")
            ?.map { it.asJsonObject }
            ?.firstOrNull { readString(it, "name") == shippingName.value }
        if (rate != null) {
            // Each selection replaces cart, so when several packages match, the cart from the last
            // selection is returned. A missing or non-numeric package_id makes asInt throw.
            cart = CartApi.selectShippingRate(context, shippingPackage.get("package_id").asInt, readString(rate, "rate_id"))
        }
    }
    return cart
}
