/*
 * Checks the product page's heart button. Signed out, it only shows a sign-in toast. Signed in, it
 * adds the 30×40 canvas to the wishlist tab and then removes it again.
 */
package ir.prinera.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class WishlistTest : AppTest() {
    private val empty get() = context.getString(R.string.wishlist_empty)

    /**
     * Opens the canvas product page through the category tab.
     */
    private fun openCanvas() {
        tapTab("دسته‌بندی")
        tap("بوم نقاشی ۳۰ در ۴۰")
        waitFor("جزئیات محصول")
    }

    @Test
    fun signedOutTheHeartAsksToSignInAndTheTabIsEmpty() {
        openCanvas()
        tap("♡")
        app.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "برای افزودن محصول به علاقه‌مندی‌ها ابتدا وارد حساب کاربری شوید" }
        tapTab("علاقه‌مندی")
        waitFor(empty)
    }

    @Test
    fun signedInTheHeartAddsAndRemovesTheProductFromTheWishlist() {
        registerThroughApi(context)
        openCanvas()
        tap("♡")
        waitFor("♥")
        tapTab("علاقه‌مندی")
        waitFor("بوم نقاشی ۳۰ در ۴۰")
        waitFor("۲۵۰٬۰۰۰ تومان")

        openCanvas()
        tap("♥")
        waitFor("♡")
        tapTab("علاقه‌مندی")
        waitFor(empty)
    }
}
