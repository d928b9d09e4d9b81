/*
 * Runs account, cart and order calls straight against the APIs, with no screen. A signed-in order
 * must show up in the account's orders. A wrong registration answer, an unknown coupon and orders
 * with a wrong total or an empty cart must be refused with the expected HTTP status. The rule
 * installs the in-memory keystore provider before each test, so TokenManager can keep the sign-in
 * token encrypted.
 */
package ir.prinera.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import ir.prinera.app.data.local.TokenManager
import ir.prinera.app.data.remote.AccountApi
import ir.prinera.app.data.remote.CartApi
import ir.prinera.app.stubs.AndroidKeyStoreRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StandInFlowTest {
    @get:Rule
    val keyStore = AndroidKeyStoreRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs the call and expects an exception whose message holds ": " followed by the status code.
     * fail throws an AssertionError, which is not an Exception, so when the call succeeds that
     * error passes the catch and fails the test.
     */
    private fun refused(code: Int, call: suspend () -> Unit) = runBlocking {
        try {
            call()
            fail("the stand-in accepted it")
        } catch (e: Exception) {
            assertTrue(e.message, e.message!!.contains(": $code"))
        }
    }

    /**
     * A minimal address with only a first name, used for both billing and shipping.
     */
    private fun address() = JsonObject().apply { addProperty("first_name", "سارا") }

    @Test
    fun signedInOrderAppearsInTheAccountsOrders() = runBlocking {
        registerThroughApi(context)
        val token = TokenManager.getToken(context)
        assertNotNull(token)

        val variation = JsonArray().apply {
            add(JsonObject().apply { addProperty("attribute", "pa_size"); addProperty("value", "small") })
        }
        // Two of product 202's small-size variation go in before one of product 101.
        CartApi.addItem(context, 202, 2, variation)
        val cart = CartApi.addItem(context, 101)
        // 2 × 900000 + 250000, plus the first shipping rate (60000).
        assertEquals("2110000", cart.getAsJsonObject("totals")["total_price"].asString)

        val order = CartApi.placeOrder(context, address(), address(), "2110000")
        val orders = AccountApi.getOrders(token!!).orders
        assertEquals(order["order_number"].asString, orders.single().number)
        // Order lines keep the order in which they were added: the two variations first, then the
        // single item.
        assertEquals(listOf(2, 1), orders.single().items.map { it.quantity })
        // Placing the order empties the cart.
        assertTrue(CartApi.getCart(context).getAsJsonArray("items").isEmpty)
    }

    @Test
    fun refusesWrongAnswerUnknownCouponAndMismatchedTotal() {
        refused(400) {
            val challenge = AccountApi.getChallenge()
            // One is added to the right answer, so the registration must be refused.
            val wrong = (answerOf(challenge["question"].asString).toInt() + 1).toString()
            AccountApi.register(context, newEmail(), "secret123", challenge["challenge_id"].asString, wrong)
        }
        refused(400) { CartApi.applyCoupon(context, "NOPE") }
        val key = runBlocking { CartApi.addItem(context, 101) }.getAsJsonArray("items")[0].asJsonObject["key"].asString
        // A total that does not match the cart gives 409.
        refused(409) { CartApi.placeOrder(context, address(), address(), "1") }
        runBlocking { CartApi.removeItem(context, key) }
        // With its only line removed the cart is empty, and an order then gives 400.
        refused(400) { CartApi.placeOrder(context, address(), address(), "0") }
        // No registration succeeded, so no token was stored.
        assertEquals(null, TokenManager.getToken(context))
    }
}
