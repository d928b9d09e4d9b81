package ir.prinera.app.navigation

import androidx.compose.material3.DrawerState

internal class DrawerOpener(
    private val drawerState: DrawerState,
) {
    /**
     * Suspends until the drawer's open animation ends or is cancelled.
     */
    public suspend fun open() {
        drawerState.open()
    }
}

// HomeHeader's menu button opens the drawer through this.
internal suspend fun drawerOpenAction(drawerState: DrawerState) = DrawerOpener(drawerState).open()
