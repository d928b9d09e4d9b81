/*
 * Wraps a success flag, category name, count and a list of StoreProduct summaries.
 */
package ir.prinera.app.data.model

data class StoreProductsResponse(
    val success   : Boolean,
    val category  : String,
    val count     : Int,
    val products  : List<StoreProduct>
)
