/*
 * Drives the account tab of MainActivity: registration with the arithmetic security question,
 * profile editing, logout, login with a wrong then a right password, and a password reset request.
 * It builds on AppTest's helpers, which wait up to 15 seconds for text and scroll it into view
 * before acting.
 */
package ir.prinera.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.prinera.app.data.local.TokenManager
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest : AppTest() {
    /**
     * Finds an editable field by its label, waits for it, scrolls it into view and replaces its
     * whole content, so typing again overwrites an earlier value.
     */
    private fun type(label: String, text: String) {
        val field = hasSetTextAction() and hasText(label)
        app.waitUntil(15_000) { app.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        scrollTo(app.onNode(field)).performTextReplacement(text)
    }

    @Test
    fun registerWithTheRightAnswerThenTheTokenKeepsTheAccountAndTheProfileSaves() {
        val email = newEmail()
        tapTab("کاربری")
        tap("ثبت‌نام")
        val question = textOf(waitFor("حاصل", substring = true))
        type("ایمیل", email)
        type("رمز عبور", "secret123")
        // Answering 0 first checks the rejection message; the right answer, computed from the
        // displayed question by answerOf, is typed after it.
        type("پاسخ سؤال", "0")
        tap("ثبت‌نام")
        waitFor("پاسخ سؤال امنیتی درست نیست", substring = true)
        type("پاسخ سؤال", answerOf(question))
        tap("ثبت‌نام")
        waitFor(email)
        // Both the full email and the part before @ must appear on the account screen.
        waitFor(email.substringBefore('@'))
        assertNotNull(TokenManager.getToken(context))

        // Leaving the tab and returning checks that the stored token keeps the account signed in.
        tapTab("خانه")
        tapTab("کاربری")
        waitFor(email)
        tap("ویرایش اطلاعات حساب")
        type("نام", "سارا")
        type("نام خانوادگی", "رضایی")
        tap("ذخیره")
        waitFor("اطلاعات شما با موفقیت ذخیره شد.")
        tap("بازگشت")
        waitFor("سارا رضایی")
    }

    @Test
    fun logoutLoginWrongPasswordAndPasswordReset() {
        val email = newEmail()
        registerThroughApi(context, email)
        tapTab("کاربری")
        tap("خروج از حساب")
        waitFor("برای پیگیری سفارش‌ها وارد حساب خود شوید")

        tap("ورود")
        type("ایمیل", email)
        type("رمز عبور", "wrong-password")
        tap("ورود")
        waitFor("ایمیل یا رمز عبور نادرست است", substring = true)
        type("رمز عبور", "secret123")
        tap("ورود")
        // The logout button showing again is the sign that the corrected login succeeded.
        waitFor("خروج از حساب")
        tap("خروج از حساب")

        tap("ورود")
        tap("فراموشی رمز عبور")
        type("ایمیل", email)
        tap("ارسال لینک بازیابی")
        waitFor("لینک بازیابی رمز عبور به ایمیل شما فرستاده شد")
    }
}
