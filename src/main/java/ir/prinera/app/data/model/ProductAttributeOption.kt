package ir.prinera.app.data.model

/**
 * value is matched against the variations' attribute values; label is shown.
 */
data class ProductAttributeOption(
    val value : String,
    val label : String
)
