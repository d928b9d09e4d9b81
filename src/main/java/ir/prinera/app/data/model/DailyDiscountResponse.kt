/*
 * Wraps a success flag and a product that may be null.
 */
package ir.prinera.app.data.model

data class DailyDiscountResponse(
    val success: Boolean,
    val product: DailyDiscountProduct?
)
