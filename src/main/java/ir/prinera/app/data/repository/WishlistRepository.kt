/*
 * Wraps the remote wishlist calls, turning their JSON replies into either a product list or a
 * true/false result, with the caller passing the token on every call.
 */
package ir.prinera.app.data.repository

import com.google.gson.Gson
import ir.prinera.app.data.model.WishlistProduct
import ir.prinera.app.data.model.WishlistResponse
import ir.prinera.app.data.remote.WishlistApi

object WishlistRepository {

    suspend fun getItems(token: String): List<WishlistProduct> {
        val json = WishlistApi.getItems(token)
        val response = Gson().fromJson(json, WishlistResponse::class.java)
        return response.items
    }

    suspend fun addItem(token: String, productId: Int): Boolean {
        val json = WishlistApi.addItem(token, productId)
        // A reply without a "success" field counts as a failure.
        return json.get("success")?.asBoolean ?: false
    }

    suspend fun removeItem(token: String, productId: Int): Boolean {
        val json = WishlistApi.removeItem(token, productId)
        return json.get("success")?.asBoolean ?: false
    }
}
