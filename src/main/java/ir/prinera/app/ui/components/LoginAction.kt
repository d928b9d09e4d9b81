/*
 * Runs a login through the repository and writes the outcome into Compose state that the caller
 * owns. The loading flag is set around the call and the old error is cleared first. On success,
 * the name and email are copied from the response's user object and the mode switches to logged
 * in.
 */
package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import ir.prinera.app.data.repository.AccountRepository

internal suspend fun loginAction(
    repository: AccountRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    userName: MutableState<String>,
    userEmail: MutableState<String>,
    mode: MutableState<AccountMode>
) {
    isLoading.value = true
    errorMessage.value = ""
    try {
        // Only the email is trimmed; the password is sent exactly as typed.
        val body: JsonObject = repository.login(email.value.trim(), password.value)
        val user = body.getAsJsonObject("user")
        userName.value = user.get("name").asString
        userEmail.value = user.get("email").asString
        mode.value = AccountMode.LOGGED_IN
    } catch (e: Exception) {
        // A response without a user, name or email field also ends up here, so no partial login is
        // shown.
        errorMessage.value = e.message ?: "ورود ناموفق بود."
    }
    isLoading.value = false
}
