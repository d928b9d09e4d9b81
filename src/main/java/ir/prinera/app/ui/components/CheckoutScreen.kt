/*
 * Collects the billing address, shipping method and coupon, then submits the order. On entry it
 * loads the saved billing address and then the cart, and each cart reply is passed to showCart,
 * which refreshes the total, the shipping options and the applied coupon. Picking a shipping rate
 * sends the whole current form through updateAddressAndShipping and redraws from the reply. Coupon
 * changes and final submission run in the screen's coroutine scope, and every failure lands in the
 * single errorMessage shown above the submit button.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.JsonObject
import ir.prinera.app.data.remote.CartApi
import ir.prinera.app.ui.theme.ParsBoomBackground
import kotlinx.coroutines.launch

@Composable
fun CheckoutScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    // Defaults to THR and is replaced only when the saved billing state matches a province code.
    val province = remember { mutableStateOf(IranProvince.THR) }
    val postcode = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val shippingName = remember { mutableStateOf("") }
    val couponCode = remember { mutableStateOf("") }
    // An empty value means no coupon is applied; it decides whether the entry field or the
    // applied-code row is shown.
    val appliedCoupon = remember { mutableStateOf("") }
    val totalPrice = remember { mutableStateOf("") }
    // Null means there is no error; pressing submit clears it first.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    val isApplyingCoupon = remember { mutableStateOf(false) }
    // Only showCart assigns this list, so there are no radio rows until a cart reply has been
    // read.
    var shippingNames by remember { mutableStateOf(emptyList<String>()) }
    var provinceMenuOpen by remember { mutableStateOf(false) }

    // Reads what a cart reply says about the total, the shipping choice and the coupon.
    fun showCart(cart: JsonObject) {
        readTotal(totalPrice, cart)
        // Follows cart.shipping_rates[0].shipping_rates, so only the first package's rates are
        // read; any missing level yields an empty list and no options.
        val rates = cart.getAsJsonArray("shipping_rates")?.firstOrNull()?.asJsonObject
            ?.getAsJsonArray("shipping_rates")?.map { it.asJsonObject }.orEmpty()
        shippingNames = rates.map { readString(it, "name") }
        // The choice changes only when some rate is marked selected; otherwise the previous
        // shippingName stays.
        rates.firstOrNull { it.get("selected")?.asBoolean == true }?.let { shippingName.value = readString(it, "name") }
        // Only the first coupon's code is kept; a reply with no coupons resets it to empty, which
        // shows the entry field again.
        appliedCoupon.value = cart.getAsJsonArray("coupons")?.firstOrNull()?.let { readString(it.asJsonObject, "code") }.orEmpty()
    }

    // The checkout fetch comes first, so if it throws, the cart is never read and no shipping
    // options or total appear.
    LaunchedEffect(Unit) {
        try {
            val billing = CartApi.getCheckout(context).getAsJsonObject("billing_address")
            firstName.value = readString(billing, "first_name")
            lastName.value = readString(billing, "last_name")
            address.value = readString(billing, "address_1")
            city.value = readString(billing, "city")
            // A state that is missing or matches no entry's code leaves the current province
            // unchanged.
            IranProvince.entries.firstOrNull { it.code == readString(billing, "state") }?.let { province.value = it }
            postcode.value = readString(billing, "postcode")
            phone.value = readString(billing, "phone")
            email.value = readString(billing, "email")
            showCart(CartApi.getCart(context))
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "دریافت اطلاعات سفارش ناموفق بود"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ParsBoomBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("تکمیل سفارش", color = CartText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        FormField("نام", firstName)
        FormField("نام خانوادگی", lastName)
        FormField("آدرس", address)
        FormField("شهر", city)
        // The Box anchors the dropdown to the province button so the menu opens at the button.
        Box {
            OutlinedButton(onClick = { provinceMenuOpen = true }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text("استان: ${province.value.persianName}", color = CartText)
            }
            DropdownMenu(expanded = provinceMenuOpen, onDismissRequest = { provinceMenuOpen = false }) {
                IranProvince.entries.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.persianName) },
                        onClick = {
                            province.value = item
                            provinceMenuOpen = false
                        }
                    )
                }
            }
        }
        FormField("کد پستی", postcode)
        FormField("تلفن همراه", phone, KeyboardType.Phone)
        FormField("ایمیل", email, KeyboardType.Email)

        Spacer(Modifier.height(12.dp))
        Text("روش ارسال", color = CartText, fontWeight = FontWeight.Bold)
        shippingNames.forEach { name ->
            Row(
                modifier = Modifier.fillMaxWidth().selectable(selected = shippingName.value == name) {
                    // Set before the request so the radio reflects the tap at once; the request
                    // then carries this name together with the current address fields.
                    shippingName.value = name
                    scope.launch {
                        try {
                            // The reply goes through showCart, so if it marks a different rate as
                            // selected, that rate replaces the tapped one.
                            showCart(updateAddressAndShipping(context, firstName, lastName, address, city, province, postcode, phone, email, shippingName))
                        } catch (e: Exception) {
                            errorMessage.value = e.message ?: "انتخاب روش ارسال ناموفق بود"
                        }
                    }
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = shippingName.value == name,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(selectedColor = CartGreen)
                )
                Text(name, color = CartText)
            }
        }

        Spacer(Modifier.height(12.dp))
        if (appliedCoupon.value.isBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = couponCode.value,
                    onValueChange = { couponCode.value = it },
                    label = { Text("کد تخفیف") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                // Disabled while the code is blank or a coupon request is running, which keeps
                // requests from overlapping.
                Button(
                    onClick = {
                        scope.launch {
                            // The helper receives the address and shipping holders as well as
                            // totalPrice and appliedCoupon.
                            applyCouponAction(
                                context, isApplyingCoupon, errorMessage, firstName, lastName, address, city, province,
                                postcode, phone, email, shippingName, couponCode, totalPrice, appliedCoupon
                            )
                        }
                    },
                    enabled = couponCode.value.isNotBlank() && !isApplyingCoupon.value,
                    colors = ButtonDefaults.buttonColors(containerColor = CartGreen)
                ) { Text("اعمال") }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("کد تخفیف: ${appliedCoupon.value}", color = CartGreen, modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // Only the total is refreshed from the reply; appliedCoupon is cleared
                            // only after the call succeeds, so a failure leaves the code on
                            // screen.
                            readTotal(totalPrice, CartApi.removeCoupon(context, appliedCoupon.value))
                            appliedCoupon.value = ""
                        } catch (e: Exception) {
                            errorMessage.value = e.message ?: "حذف کد تخفیف ناموفق بود"
                        }
                    }
                }) { Text("حذف کد", color = Color.Red) }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("مبلغ قابل پرداخت: ${formatCartPrice(totalPrice.value)} تومان", color = CartText, fontWeight = FontWeight.Bold)
        // Each action writes to this one holder, so the latest failure replaces any earlier
        // message.
        errorMessage.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color.Red, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The button is disabled while isSubmitting is true, and its label switches to the
        // in-progress text.
        Button(
            onClick = {
                errorMessage.value = null
                scope.launch {
                    submitOrderAction(
                        context, navController, isSubmitting, firstName, lastName, address, city, province,
                        postcode, phone, email, shippingName, errorMessage
                    )
                }
            },
            enabled = !isSubmitting.value,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CartGreen)
        ) { Text(if (isSubmitting.value) "در حال ثبت سفارش..." else "ثبت سفارش", fontWeight = FontWeight.Bold) }
    }
}
