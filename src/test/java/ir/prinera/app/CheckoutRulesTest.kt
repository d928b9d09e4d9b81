/*
 * Checks the checkout helpers that sit between the form's MutableState fields and CartApi.
 * createAddress builds the billing and shipping JSON. updateAddressAndShipping saves the address
 * and picks a shipping rate. submitOrderAction ends with an error message when the store's reply
 * lacks a total or an order number. Every test passes the same shared form fields in the same
 * order, and the submit test swaps CartApi for a MockK object mock so that its replies are fixed.
 */
package ir.prinera.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.mockk.coEvery
import io.mockk.coVerify
import io.mockk.mockkObject
import io.mockk.unmockkObject
import ir.prinera.app.data.remote.CartApi
import ir.prinera.app.ui.components.IranProvince
import ir.prinera.app.ui.components.createAddress
import ir.prinera.app.ui.components.submitOrderAction
import ir.prinera.app.ui.components.updateAddressAndShipping
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CheckoutRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The spaces around the first name are there to show that createAddress trims it.
     */
    private val firstName = mutableStateOf(" سارا ")
    private val lastName = mutableStateOf("رضایی")
    private val address = mutableStateOf("خیابان یک")
    private val city = mutableStateOf("یزد")
    private val province = mutableStateOf(IranProvince.YZD)
    private val postcode = mutableStateOf("8915")
    private val phone = mutableStateOf("0912")
    private val email = mutableStateOf("a@example.com")

    /**
     * Reads the first shipping package's rates and returns the name of the one rate flagged as
     * selected. single throws if no rate or more than one rate is flagged, so each call also
     * checks that exactly one rate is chosen.
     */
    private fun selectedRate(cart: JsonObject) = cart.getAsJsonArray("shipping_rates")[0].asJsonObject
        .getAsJsonArray("shipping_rates").map { it.asJsonObject }.single { it["selected"].asBoolean }["name"].asString

    /**
     * Sends the shared form plus the given shipping name, and returns the cart JSON that
     * updateAddressAndShipping gives back.
     */
    private fun update(shippingName: String) = runBlocking {
        updateAddressAndShipping(context, firstName, lastName, address, city, province, postcode, phone, email, mutableStateOf(shippingName))
    }

    @Test
    fun addressesCarryTheProvinceCodeAndOnlyBillingCarriesTheEmail() {
        // The last argument picks the kind of address: true for billing, false for shipping.
        val billing = createAddress(firstName, lastName, address, city, province, postcode, phone, email, true)
        val shipping = createAddress(firstName, lastName, address, city, province, postcode, phone, email, false)
        assertEquals("سارا", billing["first_name"].asString)
        // The province enum is sent by its code, YZD, not by its display name.
        assertEquals("YZD", billing["state"].asString)
        assertEquals("IR", shipping["country"].asString)
        assertEquals("a@example.com", billing["email"].asString)
        assertFalse(shipping.has("email"))
    }

    @Test
    fun theNamedShippingRateIsSelectedAndAnUnnamedOneLeavesTheChoice() {
        runBlocking { CartApi.addItem(context, 101) }
        assertEquals("تیپاکس", selectedRate(update("تیپاکس")))
        // A blank name, and then "پیک", both leave the rate chosen first still selected.
        assertEquals("تیپاکس", selectedRate(update("")))
        assertEquals("تیپاکس", selectedRate(update("پیک")))
        // The address sent by update is saved, so checkout now reports the form's city as the
        // billing city.
        assertEquals("یزد", runBlocking { CartApi.getCheckout(context) }.getAsJsonObject("billing_address")["city"].asString)
    }

    private fun submitWith(cart: String, order: String): Pair<String?, MutableState<Boolean>> {
        // mockkObject changes the CartApi singleton's answers for every caller until unmockkObject
        // in finally restores it, so a failing test does not leave the mock behind for later
        // tests.
        mockkObject(CartApi)
        try {
            // updateCustomer, getCart and placeOrder answer with fixed JSON parsed from this
            // method's arguments.
            coEvery { CartApi.updateCustomer(any(), any(), any()) } returns JsonObject()
            coEvery { CartApi.getCart(any()) } returns JsonParser.parseString(cart).asJsonObject
            coEvery { CartApi.placeOrder(any(), any(), any(), any()) } returns JsonParser.parseString(order).asJsonObject
            val error = mutableStateOf<String?>(null)
            val submitting = mutableStateOf(false)
            runBlocking {
                submitOrderAction(
                    context, NavController(context), submitting, firstName, lastName, address, city, province,
                    postcode, phone, email, mutableStateOf(""), error
                )
            }
            return error.value to submitting
        } finally {
            // With an empty cart the order must not be placed at all. This check runs before
            // unmocking because coVerify needs the mock in place.
            if (cart == "{}") coVerify(exactly = 0) { CartApi.placeOrder(any(), any(), any(), any()) }
            unmockkObject(CartApi)
        }
    }

    @Test
    fun aBlankTotalStopsBeforeTheOrderAndABlankNumberIsAnError() {
        // An empty cart has no totals.total_price, so submission ends with the missing-total
        // message and leaves submitting false.
        val (blankTotal, submitting) = submitWith("{}", "{}")
        assertEquals("مبلغ نهایی از ووکامرس دریافت نشد", blankTotal)
        assertFalse(submitting.value)
        // With a total of 100 the order goes out, but the empty reply has no order number, which
        // gives the second message.
        assertEquals("شماره سفارش از ووکامرس دریافت نشد", submitWith("""{"totals": {"total_price": "100"}}""", "{}").first)
    }
}
