package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import ir.prinera.app.data.repository.AccountRepository

internal suspend fun requestPasswordReset(
    repository: AccountRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isSuccessMessage: MutableState<Boolean>,
    email: MutableState<String>
) {
    isLoading.value = true
    errorMessage.value = ""
    isSuccessMessage.value = false

    try {
        val response = repository.forgotPassword(email.value.trim())
        // A missing or false success flag counts as failure.
        if (response.get("success")?.asBoolean == true) {
            // errorMessage also carries the server's success text; isSuccessMessage tells the two
            // apart, and is set only once that text is read, so a reply without it shows as an error.
            errorMessage.value = response.get("message").asString
            isSuccessMessage.value = true
        } else {
            isSuccessMessage.value = false
            errorMessage.value = "ارسال درخواست بازیابی ناموفق بود."
        }
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "ارسال درخواست ناموفق بود."
    }

    isLoading.value = false
}
