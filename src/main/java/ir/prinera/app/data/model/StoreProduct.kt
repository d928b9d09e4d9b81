/*
 * Summarises one product with id, name, nullable image, price strings, sale flag and permalink.
 */
package ir.prinera.app.data.model

data class StoreProduct(
    val id            : Int,
    val name          : String,
    val image         : String?,
    val price         : String,
    val regular_price : String,
    val sale_price    : String,
    val on_sale       : Boolean,
    val permalink     : String
)
