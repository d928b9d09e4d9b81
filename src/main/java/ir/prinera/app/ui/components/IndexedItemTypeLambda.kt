package ir.prinera.app.ui.components

class IndexedItemTypeLambda<T>(
    private val items: List<T>
) : (Int) -> Any? {
    // Reads the item only for its index check; items have no content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
