/*
 * Surefire listener (see pom.xml): starts the store stand-in once per test JVM, before any
 * Robolectric test installs Conscrypt, after which the JDK's own TLS no longer starts.
 */
package ir.prinera.app.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubServerListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StoreServer.start()
    }
}
