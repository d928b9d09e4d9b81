/*
 * Handles the Boolean values of a flow that carries a scroll request for the home page.
 */
package ir.prinera.app.navigation

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.flow.FlowCollector

// Scrolls the home page to the contact section, then clears the request flag.
internal class ScrollToContactCollector(
    private val title: String,
    private val contactBringIntoViewRequester: BringIntoViewRequester,
    private val homeEntry: NavBackStackEntry,
) : FlowCollector<Boolean> {
    public override suspend fun emit(value: Boolean) {
        if (value) {
            // The request is acted on only when title equals this fixed string. Otherwise a true
            // value is left set.
            if (title == "خانه") {
                contactBringIntoViewRequester.bringIntoView()
                // After the scroll, the stored flag is reset to false, so it reads as no request.
                homeEntry.savedStateHandle.set("scroll_to_contact", false)
            }
        }
    }
}
