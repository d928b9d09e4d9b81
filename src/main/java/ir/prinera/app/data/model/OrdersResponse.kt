/*
 * Carries a success flag, a count and a list of orders.
 */
package ir.prinera.app.data.model

data class OrdersResponse(
    val success: Boolean,
    val count: Int,
    val orders: List<OrderModel>
)
