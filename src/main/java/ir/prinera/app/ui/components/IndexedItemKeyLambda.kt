/*
 * Adapts an index-and-item key function to a key lookup that takes only an index.
 */
package ir.prinera.app.ui.components

class IndexedItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
