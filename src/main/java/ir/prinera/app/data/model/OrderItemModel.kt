/*
 * Describes one line of an order: its name, quantity and total as text.
 */
package ir.prinera.app.data.model

data class OrderItemModel(
    val name: String,
    val quantity: Int,
    val total: String
)
