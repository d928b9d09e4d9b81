/*
 * An immutable cart row ready for display, with the price kept as preformatted text and an
 * optional image.
 */
package ir.prinera.app.ui.components

internal data class CartLine(
    val key: String,
    val name: String,
    val image: String?,
    val quantity: Int,
    val totalPrice: String,
    val attributes: List<String>
)
