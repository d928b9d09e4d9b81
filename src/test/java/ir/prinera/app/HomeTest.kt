/*
 * Drives the Home screen and its links: the header banners and category shortcuts, the daily
 * discount countdown, the contact rows, the notification bell and the side drawer. Links that
 * leave the app are checked through Robolectric's record of started activities rather than by
 * opening them. Toasts are checked through ShadowToast.
 */
package ir.prinera.app

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.prinera.app.data.local.NotificationPreferences
import ir.prinera.app.data.repository.PostsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    /**
     * Takes the next intent the activity started off Robolectric's queue, so successive calls see
     * each launch once, in order.
     */
    private fun nextIntent(): Intent = shadowOf(app.activity).nextStartedActivity


    @Test
    fun headerBannersAndCategoryShortcutOpenThatCategory() {
        waitFor("فروشگاه")
        app.onNodeWithContentDescription("بنر 1").assertExists()
        // The fabric shortcut label shows exactly once on Home.
        app.onAllNodesWithText("پارچه").assertCountEquals(1)
        tap("سه\u200cپایه")
        waitFor("سه‌پایه ایستاده")
        // The opened category lists only its own products, so the canvas is absent.
        app.onAllNodesWithText("بوم نقاشی ۳۰ در ۴۰").assertCountEquals(0)
    }

    @Test
    fun dailyDiscountCountsDownAndOpensItsProduct() {
        waitFor("12٪ تخفیف")
        // Any text with a colon is taken to be the countdown.
        val countdown = waitFor(":", substring = true)
        val first = textOf(countdown)
        // Both real time and the Compose test clock move past one second, so the countdown text
        // changes whichever clock it follows.
        Thread.sleep(1_100)
        app.mainClock.advanceTimeBy(1_100)
        app.waitUntil(5_000) { textOf(app.onNodeWithText(":", substring = true)) != first }
        tap("بوم نقاشی ۵۰ در ۷۰")
        waitFor("جزئیات محصول")
        waitFor("موجود در انبار")
    }

    @Test
    fun contactRowsOpenTheirLinks() {
        waitFor("تخفیف امروز")
        // Each pair is a button label and which of the nodes with that label to press. The three
        // chat buttons share one label and are told apart by index.
        val opened = listOf("پیامک" to 0, "چت" to 0, "چت" to 1, "چت" to 2, "وبسایت" to 0).map { (button, index) ->
            scrollTo(app.onAllNodesWithText(button)[index]).performClick()
            // Each press must start a view intent, and its data string is collected for the
            // comparison below.
            nextIntent().also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString
        }
        assertEquals(
            listOf("sms:09000000000", "https://rubika.ir/sample_chat", "https://ble.ir/sample_user",
                "https://eitaa.com/sample_store", "https://basalam.com/sample_booth"),
            opened
        )
        // With no app to handle the link, as on a tablet with no messaging app, a toast says so.
        shadowOf(app.activity.application).checkActivities(true)
        scrollTo(app.onAllNodesWithText("پیامک")[0]).performClick()
        assertEquals("برنامه‌ای برای باز کردن این پیوند پیدا نشد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bellDotForANewerPostAndNotificationsMarkTheOpenedPostRead() {
        waitFor("تخفیف امروز")
        // Marking 12 as seen leaves post 13 newer than the mark, so the bell should show its dot.
        NotificationPreferences.markNotificationsAsSeen(context, 12)
        // Leaving Home and coming back shows Home again with the new mark in place.
        tapTab("دسته‌بندی")
        tapTab("خانه")
        app.waitUntil(15_000) { app.onAllNodesWithContentDescription("اعلان تازه").fetchSemanticsNodes().isNotEmpty() }

        app.onNodeWithContentDescription("اعلان‌ها").performClick()
        waitFor("ارسال رایگان آخر هفته")
        // Three posts carry the new badge. Opening one drops the count to two and stores that
        // post's id, 13, as read.
        app.onAllNodesWithText("جدید").assertCountEquals(3)
        tap("ارسال رایگان آخر هفته")
        waitFor("سفارش‌های آخر هفته با پست پیشتاز ارسال می‌شوند.")
        back()
        waitFor("ارسال رایگان آخر هفته")
        app.onAllNodesWithText("جدید").assertCountEquals(2)
        assertTrue(PostsRepository.isPostRead(context, 13))

        back()
        waitFor("تخفیف امروز")
        app.waitForIdle()
        // After returning Home no dot is shown, even though two posts in the list are still badged
        // new.
        app.onAllNodesWithContentDescription("اعلان تازه").assertCountEquals(0)
    }

    @Test
    fun drawerSendsAnErrorReportMailAndOpensTheCreditLink() {
        waitFor("تخفیف امروز")
        app.onNodeWithContentDescription("منو").performClick()
        waitFor("گزارش خطا").performClick()
        app.waitForIdle()
        // The report mail is wrapped in a chooser, and the mail intent itself is the chooser's
        // EXTRA_INTENT.
        val chooser = nextIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        app.onNodeWithContentDescription("منو").performClick()
        app.waitForIdle()
        // The link is the last word, at the left end of the right-to-left line.
        app.onNodeWithText("ساخته شده توسط نمونه").performTouchInput { click(percentOffset(0.1f, 0.5f)) }
        val credit = nextIntent()
        assertEquals(Intent.ACTION_VIEW, credit.action)
        assertEquals("https://studio.example", credit.dataString)
    }
}
