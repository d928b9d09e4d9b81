/*
 * Holds one order with its line items, and Gson maps the JSON key status_label onto statusLabel.
 */
package ir.prinera.app.data.model

import com.google.gson.annotations.SerializedName

data class OrderModel(
    val id: Long,
    val number: String,
    val status: String,

    @SerializedName("status_label")
    val statusLabel: String,

    val date: String,
    val total: String,
    val currency: String,
    val items: List<OrderItemModel>
)
