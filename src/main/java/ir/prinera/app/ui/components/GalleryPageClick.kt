/*
 * A click handler object that launches a coroutine in the given scope to animate the pager to its
 * fixed page index.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class GalleryPageClick(
    private val galleryScope: CoroutineScope,
    private val pagerState: PagerState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        galleryScope.launch {
            pagerState.animateScrollToPage(index)
        }
    }
}
