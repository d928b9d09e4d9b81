/*
 * Logs out through the repository. Only when that call returns normally does it blank the cached
 * name and email and set the mode back to guest. On failure those values stay and the error text
 * is set instead.
 */
package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import ir.prinera.app.data.repository.AccountRepository

internal suspend fun logoutAction(
    repository: AccountRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    userName: MutableState<String>,
    userEmail: MutableState<String>,
    mode: MutableState<AccountMode>
) {
    isLoading.value = true
    errorMessage.value = ""
    try {
        repository.logout()
        userName.value = ""
        userEmail.value = ""
        mode.value = AccountMode.GUEST
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "خروج ناموفق بود."
    }
    // Reached after both success and a caught exception, so the loading flag is cleared either
    // way.
    isLoading.value = false
}
