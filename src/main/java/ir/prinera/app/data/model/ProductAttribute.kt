/*
 * Groups an attribute's name and label with its list of options.
 */
package ir.prinera.app.data.model

data class ProductAttribute(
    val name    : String,
    val label   : String,
    val options : List<ProductAttributeOption>
)
