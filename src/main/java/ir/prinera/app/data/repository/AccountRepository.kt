/*
 * Wraps the account network calls and supplies the stored token from TokenManager to those that
 * need it. Calls that need a user (info, profile, profile update, orders) throw when no token is
 * stored, while checkLogin returns false and logout returns without calling the server. Only those
 * four token-gated reads and updates switch to the IO dispatcher; the other calls run on the
 * caller's dispatcher.
 */
package ir.prinera.app.data.repository

import android.content.Context

import com.google.gson.JsonObject

import ir.prinera.app.data.local.TokenManager
import ir.prinera.app.data.model.OrdersResponse
import ir.prinera.app.data.remote.AccountApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AccountRepository(context: Context) {
    /**
     * Keeps the application context rather than the given one, so a repository that outlives a
     * screen does not keep that screen's context reachable.
     */
    private val appContext = context.applicationContext

    suspend fun getChallenge(): JsonObject {
        return AccountApi.getChallenge()
    }

    suspend fun forgotPassword(email: String): JsonObject {
        return AccountApi.forgotPassword(email)
    }

    suspend fun register(
        email: String,
        password: String,
        challengeId: String,
        answer: String
    ): JsonObject {
        return AccountApi.register(appContext, email, password, challengeId, answer)
    }

    suspend fun login(
        email: String,
        password: String
    ): JsonObject {
        return AccountApi.login(appContext, email, password)
    }

    suspend fun checkLogin(): Boolean {
        // No stored token means logged out, with no network call made.
        val token = TokenManager.getToken(appContext) ?: return false
        return try {
            val response = AccountApi.getMe(token)
            // True only when a "success" field exists and reads as true; a missing field or false
            // gives false.
            response.get("success")?.asBoolean == true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun getUserInfo(): JsonObject = withContext(Dispatchers.IO) {
        // Throws a plain Exception, so callers catch Exception rather than a specific type.
        val token = TokenManager.getToken(appContext)
            ?: throw Exception("کاربر وارد حساب نشده است.")

        AccountApi.getMe(token)
    }

    suspend fun getProfile(): JsonObject = withContext(Dispatchers.IO) {
        val token = TokenManager.getToken(appContext)
            ?: throw Exception("کاربر وارد حساب نشده است.")

        AccountApi.getProfile(token)
    }

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        phone: String
    ): JsonObject = withContext(Dispatchers.IO) {
        val token = TokenManager.getToken(appContext)
            ?: throw Exception("کاربر وارد حساب نشده است.")

        AccountApi.updateProfile(token, firstName, lastName, phone)
    }

    suspend fun getOrders(): OrdersResponse = withContext(Dispatchers.IO) {
        val token = TokenManager.getToken(appContext)
            ?: throw Exception("کاربر وارد حساب نشده است.")

        AccountApi.getOrders(token)
    }

    suspend fun logout() {
        // With no stored token there is nothing to end on the server, so the API is never called.
        val token = TokenManager.getToken(appContext) ?: return
        AccountApi.logout(appContext, token)
    }
}
