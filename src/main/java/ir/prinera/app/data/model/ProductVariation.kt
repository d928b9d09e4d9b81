/*
 * Describes one product variation through an attribute map, three price strings, and stock and
 * purchase flags.
 */
package ir.prinera.app.data.model

data class ProductVariation(
    val id            : Int,
    val attributes    : Map<String, String>,
    val price         : String,
    val regular_price : String,
    val sale_price    : String,
    val in_stock      : Boolean,
    val stock_status  : String,
    val purchasable   : Boolean
)
