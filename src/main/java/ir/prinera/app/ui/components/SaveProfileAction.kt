/*
 * Sends the trimmed profile fields through the repository and reflects the result in caller-owned
 * Compose state. One holder carries both the success and the failure text, so the UI must read
 * isSuccessMessage to tell them apart.
 */
package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import ir.prinera.app.data.repository.AccountRepository

internal suspend fun saveProfileAction(
    repository: AccountRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isSuccessMessage: MutableState<Boolean>,
    profileFirstName: MutableState<String>,
    profileLastName: MutableState<String>,
    profilePhone: MutableState<String>,
    userName: MutableState<String>,
    userEmail: MutableState<String>
) {
    isLoading.value = true
    errorMessage.value = ""
    isSuccessMessage.value = false
    try {
        val body: JsonObject = repository.updateProfile(
            profileFirstName.value.trim(),
            profileLastName.value.trim(),
            profilePhone.value.trim()
        )
        // A missing or false success field counts as a failure.
        val ok = body.get("success")?.asBoolean == true
        if (ok) {
            // Blank parts are dropped, so first name "Sara" with an empty last name gives "Sara"
            // with no trailing space.
            userName.value = listOf(profileFirstName.value.trim(), profileLastName.value.trim())
                .filter { it.isNotBlank() }
                .joinToString(" ")
            // The previous email is kept when the response omits it.
            userEmail.value = body.get("email")?.asString ?: userEmail.value
            isSuccessMessage.value = true
            errorMessage.value = "اطلاعات شما با موفقیت ذخیره شد."
        } else {
            errorMessage.value = "ذخیره اطلاعات ناموفق بود."
        }
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "خطا در ذخیره اطلاعات"
    }
    isLoading.value = false
}
