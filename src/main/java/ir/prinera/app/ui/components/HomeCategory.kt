package ir.prinera.app.ui.components

/**
 * One round shortcut on Home; categoryId is the store category it opens.
 */
data class HomeCategory(val title: String, val imageUrl: String, val categoryId: String)
