package ir.prinera.app

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import ir.prinera.app.data.remote.AccountApi
import ir.prinera.app.stubs.AndroidKeyStoreRule
import ir.prinera.app.stubs.StoreServer
import io.mockk.every
import io.mockk.mockkStatic
import io.mockk.unmockkStatic
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * Dispatchers.IO for the tests: each block runs on an IO thread while its caller waits. Compose's
 * test dispatcher runs an effect on whatever thread resumes it, so after withContext(Dispatchers.IO)
 * the effect, and the recomposition it starts, would go on on an IO worker, where a device goes back
 * to the main thread. Waiting keeps the caller on its thread, and Coil, which refuses the network on
 * the main thread and limits IO's parallelism for its disk cache, still gets a real IO thread.
 */
object IoAndWait : CoroutineDispatcher() {
    private val threads = Executors.newCachedThreadPool { Thread(it, "io").apply { isDaemon = true } }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        threads.submit(block).get()
    }
}

/**
 * The application under Robolectric (robolectric.properties). Robolectric drops the main looper's
 * queue after each test, and Compose's AndroidUiDispatcher.Main, one per JVM, posts no more once a
 * test ends with its callback still queued: state written outside composition, such as an image
 * Coil has loaded, would then not reach the screen in the tests after it. So each test ends by
 * running the main looper's due work.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) = shadowOf(Looper.getMainLooper()).idle()
}

/** MainActivity against the stand-ins, with the keystore stand-in installed first. */
abstract class AppTest {
    @get:Rule(order = 0)
    val keyStore = AndroidKeyStoreRule()

    @get:Rule(order = 1)
    val ioAndWait = object : TestWatcher() {
        override fun starting(description: Description) {
            mockkStatic(Dispatchers::class)
            every { Dispatchers.IO } returns IoAndWait
        }

        override fun finished(description: Description) {
            unmockkStatic(Dispatchers::class)
        }
    }

    @get:Rule(order = 2)
    val app: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        app.waitUntil(15_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return app.onAllNodesWithText(text, substring)[0]
    }

    /** Scrolls the closest vertical scroll parent until the node is inside it, idling after each step. */
    fun scrollTo(node: SemanticsNodeInteraction): SemanticsNodeInteraction {
        repeat(40) {
            val target = node.fetchSemanticsNode()
            var parent = target.parent
            while (parent != null && SemanticsProperties.VerticalScrollAxisRange !in parent.config) parent = parent.parent
            val view = parent?.boundsInRoot ?: return node
            val top = target.positionInRoot.y
            val bottom = top + target.size.height
            val dy = when {
                bottom > view.bottom -> minOf(bottom - view.bottom, top - view.top)
                top < view.top -> top - view.top
                else -> return node
            }
            app.runOnUiThread { parent.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy) }
            app.waitForIdle()
        }
        return node
    }

    /**
     * Waits until the image with this description shows the stand-in's picture of that file at its
     * centre, as the window draws it (captureToImage waits for a frame Robolectric never commits).
     */
    fun waitForImage(description: String, file: String) {
        val colour = StoreServer.colourOf("/wp-content/uploads/stub/$file").rgb
        val centre = scrollTo(app.onAllNodesWithContentDescription(description)[0]).fetchSemanticsNode().boundsInWindow.center
        app.waitUntil(15_000) {
            app.activity.window.decorView.drawToBitmap().getPixel(centre.x.toInt(), centre.y.toInt()) == colour
        }
    }

    fun tap(text: String, substring: Boolean = false) {
        scrollTo(waitFor(text, substring)).performClick()
    }

    fun textOf(node: SemanticsNodeInteraction): String =
        node.fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    fun tapTab(title: String) {
        app.onNodeWithText(title).performClick()
        app.waitForIdle()
    }
}

/** The answer to the stand-in's question "حاصل a + b چند است؟", as a person would give it. */
fun answerOf(question: String): String =
    Regex("""(\d+) \+ (\d+)""").find(question)!!.destructured.let { (a, b) -> (a.toInt() + b.toInt()).toString() }

fun newEmail() = "user-${UUID.randomUUID()}@example.com"

/** Registers a fresh account through the app's AccountApi; TokenManager then holds its token. */
fun registerThroughApi(context: Context, email: String = newEmail(), password: String = "secret123") = runBlocking {
    val challenge = AccountApi.getChallenge()
    AccountApi.register(context, email, password, challenge["challenge_id"].asString, answerOf(challenge["question"].asString))
}
