package ir.prinera.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * price stays a string as received.
 */
data class WishlistProduct(
    @SerializedName("product_id")
    val productId: Int,
    val name: String,
    val image: String?,
    val price: String
)
