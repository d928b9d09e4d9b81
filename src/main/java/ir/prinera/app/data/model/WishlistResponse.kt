/*
 * Holds a wishlist reply: a success flag and its product list.
 */
package ir.prinera.app.data.model

data class WishlistResponse(
    val success: Boolean,
    val items: List<WishlistProduct>
)
