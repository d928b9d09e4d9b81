/*
 * Starts on Home and taps each bottom tab in turn, checking a text that belongs to that screen,
 * including the empty cart and wishlist messages, before returning Home.
 */
package ir.prinera.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.prinera.app.R
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun startsOnHomeAndEachTabShowsItsScreen() {
        waitFor("تخفیف امروز")
        tapTab("دسته‌بندی")
        waitFor("بوم نقاشی ۳۰ در ۴۰")
        tapTab("سبد خرید")
        waitFor("سبد خرید شما خالی است")
        tapTab("علاقه‌مندی")
        waitFor(context.getString(R.string.wishlist_empty))
        tapTab("کاربری")
        waitFor("ثبت‌نام")
        tapTab("خانه")
        waitFor("تخفیف امروز")
    }
}
