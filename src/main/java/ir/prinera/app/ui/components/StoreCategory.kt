package ir.prinera.app.ui.components

/**
 * Visible only inside this file; it pairs a title with a string id.
 */
private data class StoreCategory(val title: String, val id: String)
