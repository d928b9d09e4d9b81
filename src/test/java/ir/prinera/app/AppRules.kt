package ir.prinera.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import ir.prinera.app.data.remote.AccountApi
import ir.prinera.app.stubs.AndroidKeyStoreRule
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.annotation.Config

/**
 * MainActivity against the stand-ins, with the keystore stand-in installed first.
 *
 * Compose's test dispatcher resumes an effect on the IO thread it waited on, where a device resumes
 * it on the main thread. So toasts are made on the main looper (MainLooperToast), and, as androidx's
 * InstantTaskExecutorRule does, lifecycle's main-thread check passes, so navigation after a network
 * call works as on a device.
 */
@Config(shadows = [MainLooperToast::class])
abstract class AppTest {
    @get:Rule(order = 0)
    val keyStore = AndroidKeyStoreRule()

    @get:Rule(order = 1)
    val anyThreadIsMain = object : TestWatcher() {
        override fun starting(description: Description) {
            ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
                override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
                override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
                override fun isMainThread() = true
            })
            // Coil's image loads finish on Dispatchers.Main: on the test scheduler they run on the test's thread,
            // where Compose's idling sees them end.
            Dispatchers.setMain(StandardTestDispatcher())
        }

        override fun finished(description: Description) {
            ArchTaskExecutor.getInstance().setDelegate(null)
            Dispatchers.resetMain()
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
