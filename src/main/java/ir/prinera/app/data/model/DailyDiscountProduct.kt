/*
 * Holds one discounted product as parsed by Gson, with snake_case JSON names mapped to camelCase
 * fields. Prices stay strings, and saleEnd is a Long.
 */
package ir.prinera.app.data.model

import com.google.gson.annotations.SerializedName

data class DailyDiscountProduct(
    val id: Int,
    val name: String,
    val image: String?,

    @SerializedName("regular_price")
    val regularPrice: String,

    @SerializedName("sale_price")
    val salePrice: String,

    val price: String,
    val currency: String,

    @SerializedName("sale_end")
    val saleEnd: Long,

    val permalink: String
)
