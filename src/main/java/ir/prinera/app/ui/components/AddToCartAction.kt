/*
 * Adds one product to the cart through CartApi and reports the result with a toast. The private
 * action holds a busy flag and the quantity as Compose state. addProductToCart wraps it with fresh
 * state objects, so callers pass plain values and the flag it toggles is seen by no one. addToCart
 * sets the flag before the request and clears it in finally, whatever the outcome.
 */
package ir.prinera.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import ir.prinera.app.data.model.ProductVariation
import ir.prinera.app.data.model.StoreProductDetail
import ir.prinera.app.data.remote.CartApi

private class AddToCartAction(
    private val currentProduct: StoreProductDetail,
    private val context: Context,
    private val isAddingToCart: MutableState<Boolean>,
    private val selectedVariation: ProductVariation?,
    private val quantity: MutableIntState
) {
    suspend fun addToCart() {
    isAddingToCart.value = true
    try {
        // A variation payload is built only when type is exactly "variable", and other types send
        // null. A variable product with no selected variation or no attributes sends an empty
        // array, not null.
        val variationJson = if (currentProduct.type == "variable") {
            JsonArray().apply {
                // Each destructured attribute/value pair becomes one object, so two attributes
                // yield an array of two objects.
                selectedVariation?.attributes?.forEach { (attribute, value) ->
                    add(JsonObject().apply {
                        addProperty("attribute", attribute)
                        addProperty("value", value)
                    })
                }
            }
        } else {
            null
        }
        // The quantity is read at call time. A thrown error skips the success toast below.
        CartApi.addItem(context, currentProduct.id, quantity.intValue, variationJson)
        Toast.makeText(context, "محصول به سبد خرید اضافه شد", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Any exception from building or sending the request ends here as a long toast and is not
        // rethrown.
        Toast.makeText(context, "افزودن محصول به سبد خرید ناموفق بود", Toast.LENGTH_LONG).show()
    } finally {
        isAddingToCart.value = false
    }
    }
}

/**
 * ProductDetailScreen keeps its own busy flag around this call, so the action's flag is local.
 */
internal suspend fun addProductToCart(
    detail: StoreProductDetail,
    context: Context,
    selectedVariation: ProductVariation?,
    quantity: Int
) = AddToCartAction(detail, context, mutableStateOf(false), selectedVariation, mutableIntStateOf(quantity)).addToCart()
