/*
 * The README's start command: starts MainActivity under Robolectric against the stand-ins of this
 * folder, waits for Home to load from the store stand-in and prints the texts on the screen.
 */
package ir.prinera.app.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.prinera.app.AppTest
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        app.waitUntil(20_000) { app.onAllNodesWithText("تخفیف امروز").fetchSemanticsNodes().isNotEmpty() }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap { texts(it) }
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
    }
}
