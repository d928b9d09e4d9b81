/*
 * Closes the navigation drawer, then shows a chooser so the user can send an error-report email
 * through an app that handles the mailto intent.
 */
package ir.prinera.app.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.DrawerState

internal class ErrorReportMailer(
    private val drawerState: DrawerState,
    private val context: Context,
) {
    public suspend fun send() {
        // close() suspends until the drawer has closed, so the chooser opens only after that.
        drawerState.close()
        val emailIntent = Intent(
            Intent.ACTION_SENDTO,
            Uri.parse("mailto:support@shop.example?subject=گزارش خطا در اپلیکیشن نمونه")
        )
        context.startActivity(Intent.createChooser(emailIntent, "ارسال گزارش خطا"))
    }
}

internal suspend fun drawerErrorAction(drawerState: DrawerState, context: Context) =
    ErrorReportMailer(drawerState, context).send()
