/*
 * Carries the full record of one product, with a success flag, type, descriptions, an image list,
 * prices and stock state.
 */
package ir.prinera.app.data.model

/**
 * The attributes list holds ProductAttribute groups and variations holds ProductVariation entries;
 * all price fields stay as strings.
 */
data class StoreProductDetail(
    val success           : Boolean,
    val id                : Int,
    val name              : String,
    val type              : String,
    val description       : String,
    val short_description : String,
    val images            : List<String>,
    val price             : String,
    val regular_price     : String,
    val sale_price        : String,
    val on_sale           : Boolean,
    val in_stock          : Boolean,
    val stock_status      : String,
    val attributes        : List<ProductAttribute>,
    val variations        : List<ProductVariation>
)
