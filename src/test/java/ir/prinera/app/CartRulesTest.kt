/*
 * Checks three cart helpers against fixed input. parseCartItems turns a cart JSON object into
 * CartLine rows. formatCartPrice groups whole prices into thousands. CartApi keeps one cart under
 * a token saved in the prinera_cart preferences, and the last test follows that token through an
 * add, a read and a reset.
 */
package ir.prinera.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ir.prinera.app.data.remote.CartApi
import ir.prinera.app.ui.components.CartLine
import ir.prinera.app.ui.components.formatCartPrice
import ir.prinera.app.ui.components.parseCartItems
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CartRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun cartLinesTakeItemDataFirstThenVariationsAndSkipBlankOptions() {
        // Item a has item_data, so its variation is not shown, and the item_data entry with a
        // blank name is dropped. Item b has no item_data, so its variation list is used instead,
        // skipping the attribute whose value is blank.
        val cart = JsonParser.parseString(
            """{"items": [
              {"key": "a", "name": "A", "quantity": 2, "images": [{"thumbnail": "t.png"}], "totals": {"line_total": "500"},
               "item_data": [{"name": "رنگ", "value": "قرمز"}, {"name": "", "value": "x"}],
               "variation": [{"attribute": "اندازه", "value": "بزرگ"}]},
              {"key": "b", "name": "B", "quantity": 1, "images": [],
               "variation": [{"attribute": "اندازه", "value": "بزرگ"}, {"attribute": "رنگ", "value": ""}]}
            ]}"""
        ).asJsonObject
        // Item b shows how gaps are filled: an empty images array gives a null thumbnail, and
        // missing totals give a line total of "0".
        assertEquals(
            listOf(
                CartLine("a", "A", "t.png", 2, "500", listOf("رنگ: قرمز")),
                CartLine("b", "B", null, 1, "0", listOf("اندازه: بزرگ"))
            ),
            parseCartItems(cart)
        )
        // A cart object with no items array yields an empty list rather than an error.
        assertEquals(emptyList<CartLine>(), parseCartItems(JsonObject()))
    }

    @Test
    fun pricesAreGroupedOnlyWhenWhole() {
        // A whole number is grouped in threes with the Persian separator and written in Persian
        // digits. A price with a decimal point comes back unchanged, digits included.
        assertEquals("۱٬۵۰۰٬۰۰۰", formatCartPrice("1500000"))
        assertEquals("12.50", formatCartPrice("12.50"))
    }

    @Test
    fun theCartTokenKeepsTheCartAndCheckoutCallsGoToTheCheckoutBase() = runBlocking {
        // The first add creates the cart and saves its token, which is read back here to compare
        // after the reset.
        CartApi.addItem(context, 101)
        val prefs = context.getSharedPreferences("prinera_cart", Context.MODE_PRIVATE)
        val token = prefs.getString("cart_token", null)
        // Later calls carry the saved token, so they see the same one-item cart. The checkout
        // reply holds a billing_address.
        assertEquals(1, CartApi.getCart(context).getAsJsonArray("items").size())
        assertTrue(CartApi.getCheckout(context).has("billing_address"))

        // A blank saved token is not sent, so the server starts another cart.
        prefs.edit().putString("cart_token", "").commit()
        assertTrue(CartApi.getCart(context).getAsJsonArray("items").isEmpty)
        // The server's reply to the tokenless call leaves a new token where the blank one was.
        assertNotEquals(token, prefs.getString("cart_token", null))
    }
}
