/*
 * Drives the shop screens: category lists, search with its recent-search history, product pages
 * with one or two attributes and a stock-limited quantity, and removing lines from the cart. Every
 * test starts from the screens alone except the last, which fills the cart through CartApi first.
 */
package ir.prinera.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.prinera.app.data.remote.CartApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class StoreTest : AppTest() {
    /**
     * Waits up to 15 seconds until no node shows the text.
     */
    private fun gone(text: String) = app.waitUntil(15_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun categoriesShowTheSelectedCategorysProducts() {
        tapTab("دسته‌بندی")
        waitFor("بوم نقاشی ۳۰ در ۴۰")
        waitForImage("بوم نقاشی ۳۰ در ۴۰", "product-101-1.png")
        listOf("بوم", "سه‌پایه", "لوازم نقاشی", "پارچه").forEach { waitFor(it) }
        tap("لوازم نقاشی")
        waitFor("ست رنگ روغن ۱۲ رنگ")
        // Switching category replaces the list, so no canvas product is left.
        app.onAllNodesWithText("بوم نقاشی ۳۰ در ۴۰").assertCountEquals(0)
    }

    @Test
    fun searchFindsKeepsTheLastThreeClearsThemAndSaysWhenNothingMatches() {
        waitFor("فروشگاه")
        app.onNodeWithContentDescription("جست‌وجو").performClick()
        waitFor("هنوز جست‌وجویی انجام نداده‌اید.")
        val field = app.onNode(hasSetTextAction())
        // Searches wait out a 500 ms debounce.
        fun search(text: String) {
            field.performTextReplacement(text)
            // 600 ms passes the 500 ms wait, so each call runs exactly one search.
            app.mainClock.advanceTimeBy(600)
        }
        listOf("بوم" to "بوم نقاشی ۳۰ در ۴۰", "پالت" to "پالت چوبی", "سه‌پایه" to "سه‌پایه ایستاده").forEach { (query, found) ->
            search(query)
            waitFor(found)
        }
        // This Latin spelling matches no product, so the empty-result message shows.
        search("PALET")
        waitFor("محصولی با این عبارت پیدا نشد.")
        field.performTextReplacement("")
        waitFor("جست‌وجوهای اخیر")
        // Only the three latest searches stay in the history, and the first query has dropped out.
        listOf("PALET", "سه‌پایه", "پالت").forEach { waitFor(it) }
        app.onAllNodesWithText("بوم").assertCountEquals(0)

        search("پالت")
        waitFor("پالت چوبی").performClick()
        waitFor("جزئیات محصول")
        // The wooden palette is out of stock, so its add button is disabled.
        waitFor("ناموجود")
        app.onNodeWithText("افزودن به سبد خرید").assertIsNotEnabled()
        back()
        field.performTextReplacement("")
        // With the field empty the history shows again, and its clear button empties it, bringing
        // back the first-time message.
        tap("پاک کردن")
        waitFor("هنوز جست‌وجویی انجام نداده‌اید.")
    }

    @Test
    fun variableProductNeedsAnInStockOptionAndAddsThatVariationWithItsQuantity() {
        tapTab("دسته‌بندی")
        tap("سه‌پایه")
        tap("سه‌پایه ایستاده")
        // Before any option is picked, the add button shows a prompt instead and is disabled.
        waitFor("ابتدا رنگ یا سایز را انتخاب کنید").assertIsNotEnabled()
        waitForImage("سه‌پایه ایستاده", "product-202-1.png")
        waitForImage("تصویر 2", "product-202-2.png")
        tap("بزرگ")
        // The large size is out of stock, so its choice is shown disabled.
        app.onNode(hasText("ناموجود") and isNotEnabled()).assertExists()
        tap("کوچک")
        app.onNodeWithText("افزودن به سبد خرید").assertIsEnabled()

        // The quantity stays between 1 and 99. Minus at 1 keeps 1, 100 pluses from 1 stop at 99,
        // and 97 minuses then bring it to 2.
        app.onNodeWithText("-").performClick()
        waitFor("1")
        repeat(100) { app.onNodeWithText("+").performClick() }
        waitFor("99")
        repeat(97) { app.onNodeWithText("-").performClick() }
        waitFor("2")
        app.onNodeWithText("افزودن به سبد خرید").performClick()
        app.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "محصول به سبد خرید اضافه شد" }

        tapTab("سبد خرید")
        waitFor("اندازه: کوچک")
        waitForImage("سه‌پایه ایستاده", "product-202-1.png")
        waitFor("تعداد: 2")
        // Two nodes show 2 × 900,000 = 1,800,000 for the line of two.
        app.onAllNodesWithText("۱٬۸۰۰٬۰۰۰ تومان").assertCountEquals(2)
    }

    @Test
    fun productWithTwoAttributesAddsTheVariationMatchingBothChoices() {
        tapTab("دسته‌بندی")
        tap("پارچه")
        tap("پارچه مخمل")
        tap("زرشکی")
        // With only the colour chosen the button still waits for the length. Both choices together
        // select one variation.
        waitFor("ابتدا رنگ یا سایز را انتخاب کنید").assertIsNotEnabled()
        tap("دو متر")
        app.onNodeWithText("افزودن به سبد خرید").performClick()
        app.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "محصول به سبد خرید اضافه شد" }
        tapTab("سبد خرید")
        waitFor("رنگ: زرشکی")
        waitFor("طول: دو متر")
        // Two nodes show that variation's 700,000 price.
        app.onAllNodesWithText("۷۰۰٬۰۰۰ تومان").assertCountEquals(2)
    }

    @Test
    fun removingALineUpdatesTheTotalUntilTheCartIsEmpty() {
        runBlocking {
            CartApi.addItem(context, 101)
            CartApi.addItem(context, 201)
        }
        tapTab("سبد خرید")
        waitFor("۹۰۰٬۰۰۰ تومان")
        // The first removal takes one line away, leaving one line of count 1 and one delete
        // button, and the 900,000 text must disappear.
        app.onAllNodesWithContentDescription("حذف")[0].performClick()
        waitFor("تعداد: 1")
        assertEquals(1, app.onAllNodesWithContentDescription("حذف").fetchSemanticsNodes().size)
        gone("۹۰۰٬۰۰۰ تومان")
        app.onAllNodesWithContentDescription("حذف")[0].performClick()
        // Removing the last line shows the empty-cart message.
        waitFor("سبد خرید شما خالی است")
    }
}
