/*
 * Checks the account rules below the UI: the token in TokenManager appears only after a successful
 * register or login, logout clears it, and the server rejects it once ended. The second test shows
 * AccountRepository treating a missing or ended token as signed out. The keystore rule is
 * installed so TokenManager can store tokens.
 */
package ir.prinera.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.prinera.app.data.local.TokenManager
import ir.prinera.app.data.remote.AccountApi
import ir.prinera.app.data.repository.AccountRepository
import ir.prinera.app.stubs.AndroidKeyStoreRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    @get:Rule
    val keyStore = AndroidKeyStoreRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun loginSavesTheTokenOnlyOnSuccessAndLogoutClearsIt() = runBlocking {
        val email = newEmail()
        registerThroughApi(context, email)
        val first = TokenManager.getToken(context)!!
        AccountApi.logout(context, first)
        // Idling the main looper lets work that logout posts to the main thread finish before the
        // token is checked.
        ShadowLooper.idleMainLooper()
        assertNull(TokenManager.getToken(context))

        val failed = runCatching { AccountApi.login(context, email, "wrong-password") }
        // A wrong password must fail with a message containing 401 and leave no token stored.
        assertTrue(failed.exceptionOrNull()!!.message!!.contains("401"))
        assertNull(TokenManager.getToken(context))

        AccountApi.login(context, email, "secret123")
        val second = TokenManager.getToken(context)!!
        // The new login must issue a different token, which lets the next assertion prove the
        // first one no longer works.
        assertTrue(second != first)
        // The ended token no longer opens the account.
        assertTrue(runCatching { AccountApi.getMe(first) }.isFailure)
    }

    @Test
    fun repositoryWithoutATokenIsSignedOutAndRefusesAccountCalls() = runBlocking {
        val repository = AccountRepository(context)
        assertFalse(repository.checkLogin())
        assertEquals("کاربر وارد حساب نشده است.", runCatching { repository.getOrders() }.exceptionOrNull()!!.message)
        repository.logout()
        // A token saved after logout but not valid on the server still gives false, so checkLogin
        // does more than test whether a token exists.
        TokenManager.saveToken(context, "ended")
        assertFalse(repository.checkLogin())
    }
}
