/*
 * Flips a product's wishlist membership on the server and mirrors the change in Compose state.
 * toggle reads the stored token first. It then calls remove or add depending on the current
 * isFavorite value, and clears the updating flag in finally.
 */
package ir.prinera.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.prinera.app.data.local.TokenManager
import ir.prinera.app.data.repository.WishlistRepository

private class WishlistToggle(
    private val context: Context,
    private val productId: Int,
    private val isWishlistUpdating: MutableState<Boolean>,
    private val isFavorite: MutableState<Boolean>
) {
    suspend fun toggle() {
    val token = TokenManager.getToken(context)

    // A null or blank token returns before the updating flag is set, so the flag is never raised
    // without a request.
    if (token.isNullOrBlank()) {
        Toast.makeText(context, "برای استفاده از علاقه‌مندی‌ها ابتدا وارد حساب کاربری شوید", Toast.LENGTH_LONG).show()
        return
    }

    isWishlistUpdating.value = true
    try {
        val updatedSuccess = if (isFavorite.value) {
            WishlistRepository.removeItem(token, productId)
        } else {
            WishlistRepository.addItem(token, productId)
        }

        // Only a result of true flips isFavorite; any other result leaves it unchanged and shows a
        // failure toast.
        when (updatedSuccess) {
            true -> {
                isFavorite.value = !isFavorite.value
                Toast.makeText(
                    context,
                    if (isFavorite.value) "به علاقه‌مندی‌ها اضافه شد" else "از علاقه‌مندی‌ها حذف شد",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                Toast.makeText(context, "تغییر وضعیت علاقه‌مندی ناموفق بود", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Network or repository exceptions leave isFavorite untouched.
        Toast.makeText(context, "ارتباط با علاقه‌مندی‌ها ناموفق بود", Toast.LENGTH_SHORT).show()
    } finally {
        isWishlistUpdating.value = false
    }
    }
}
