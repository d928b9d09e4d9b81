package ir.prinera.app.ui.components

/**
 * Pairs a title with a string id.
 */
internal data class StoreCategory(val title: String, val id: String)
