package ir.prinera.app

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Compose's test dispatcher resumes an effect on the IO thread it waited on, where a device resumes
 * it on the main thread; toasts are made on the main looper here, whatever thread asks.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
