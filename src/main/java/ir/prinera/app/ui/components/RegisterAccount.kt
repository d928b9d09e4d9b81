/*
 * Registers an account with email, password and a challenge answer, copies the returned user's
 * name and email into state and switches to LOGGED_IN mode; if the reply lacks the user object or
 * either field, the access throws and lands in errorMessage.
 */
package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import ir.prinera.app.data.repository.AccountRepository

internal suspend fun registerAccount(
    repository: AccountRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    challengeId: MutableState<String>,
    answer: MutableState<String>,
    userName: MutableState<String>,
    userEmail: MutableState<String>,
    mode: MutableState<AccountMode>
) {
    isLoading.value = true
    errorMessage.value = ""

    try {
        // Email and answer are trimmed, but the password is sent as typed, so leading or trailing
        // spaces in it count.
        val response = repository.register(
            email.value.trim(),
            password.value,
            challengeId.value,
            answer.value.trim()
        )
        val user = response.getAsJsonObject("user")
        userName.value = user["name"].asString
        userEmail.value = user["email"].asString
        mode.value = AccountMode.LOGGED_IN
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "ثبت‌نام ناموفق بود."
    }

    isLoading.value = false
}
