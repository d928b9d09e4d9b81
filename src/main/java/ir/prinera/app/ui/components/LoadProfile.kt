/*
 * Fills the profile edit fields from the repository's profile object and switches to EDIT_PROFILE
 * mode, with a loading flag around the call and any exception's message shown as the error.
 */
package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import ir.prinera.app.data.repository.AccountRepository

internal suspend fun loadProfile(
    repository: AccountRepository,
    profileLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    profileFirstName: MutableState<String>,
    profileLastName: MutableState<String>,
    profilePhone: MutableState<String>,
    userEmail: MutableState<String>,
    mode: MutableState<AccountMode>
) {
    profileLoading.value = true
    errorMessage.value = ""

    try {
        val profile = repository.getProfile()
        // A missing key blanks the field rather than keeping its previous value.
        profileFirstName.value = profile["first_name"]?.asString ?: ""
        profileLastName.value = profile["last_name"]?.asString ?: ""
        profilePhone.value = profile["phone"]?.asString ?: ""
        // Unlike the fields above, a missing email keeps the current value instead of blanking it.
        userEmail.value = profile["email"]?.asString ?: userEmail.value
        mode.value = AccountMode.EDIT_PROFILE
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "دریافت اطلاعات پروفایل ناموفق بود."
    }

    profileLoading.value = false
}
