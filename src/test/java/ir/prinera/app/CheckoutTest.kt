/*
 * Walks one order through the app's screens. A registered user with a one-item cart and a saved
 * Isfahan address opens checkout, tries a bad and a good coupon, and picks a shipping rate. The
 * user then places the order, finds it in the order list and follows the payment-receipt button
 * back to Home. The cart and address are set through CartApi first, so the screens start from that
 * state.
 */
package ir.prinera.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import ir.prinera.app.data.remote.CartApi
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CheckoutTest : AppTest() {
    @Test
    fun checkoutWithCouponAndShippingPlacesTheOrderThenPaymentLeadsToOrdersAndContact() {
        registerThroughApi(context)
        runBlocking {
            CartApi.addItem(context, 101)
            val saved = JsonObject().apply {
                addProperty("first_name", "سارا")
                addProperty("city", "اصفهان")
                addProperty("state", "ESF")
            }
            // The same object is saved as both billing and shipping, and checkout must show its
            // province by name, taken from the ESF code.
            CartApi.updateCustomer(context, saved, saved)
        }
        tapTab("سبد خرید")
        tap("تکمیل فرآیند سفارش")
        waitFor("استان: اصفهان")
        waitFor("سارا")
        // 310,000 is the 250,000 item plus the default 60,000 shipping rate.
        waitFor("مبلغ قابل پرداخت: ۳۱۰٬۰۰۰ تومان")

        val coupon = app.onNode(hasSetTextAction() and hasText("کد تخفیف"))
        scrollTo(coupon).performTextReplacement("NOPE")
        tap("اعمال")
        waitFor("کد تخفیف «NOPE» معتبر نیست", substring = true)
        coupon.performTextReplacement("off10")
        tap("اعمال")
        // The coupon takes 25,000 off, a tenth of the 250,000 item: 310,000 − 25,000 = 285,000.
        waitFor("مبلغ قابل پرداخت: ۲۸۵٬۰۰۰ تومان")
        tap("حذف کد")
        waitFor("مبلغ قابل پرداخت: ۳۱۰٬۰۰۰ تومان")
        tap("تیپاکس")
        // The other rate costs 90,000 instead of 60,000, giving 250,000 + 90,000 = 340,000.
        waitFor("مبلغ قابل پرداخت: ۳۴۰٬۰۰۰ تومان")

        tap("ثبت سفارش")
        waitFor("سفارش شما ثبت شد")
        waitFor("مبلغ قابل پرداخت: ۳۴۰٬۰۰۰ تومان")
        // The order number is cut from the confirmation text and then looked up in the order list.
        val number = textOf(waitFor("شماره سفارش: ", substring = true)).removePrefix("شماره سفارش: ")

        tap("مشاهده سفارش‌ها")
        // The order list must show the order under that number, with its line and quantity inside.
        waitFor("سفارش #$number")
        waitFor("بوم نقاشی ۳۰ در ۴۰ × 1")
        back()
        tap("ارسال رسید پرداخت")
        // Home scrolls to the contact section; the daily-discount card, reloading, may push it down again
        // afterwards, so the scroll itself is what is checked.
        val home = app.onNode(hasScrollAction() and hasAnyDescendant(hasText("غرفه باسلام")))
        app.waitUntil(15_000) { home.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() > 0f }
    }
}
