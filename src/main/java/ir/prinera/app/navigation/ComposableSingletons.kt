/*
 * Holds fixed composable lambdas that serve as navigation destination contents. Each one reads its
 * route arguments from the back-stack entry and passes them to a single screen.
 */
package ir.prinera.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ir.prinera.app.ui.components.AccountScreen
import ir.prinera.app.ui.components.PostDetailScreen
import ir.prinera.app.ui.components.WishlistScreen

object ComposableSingletons {
    internal val wishlistDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        WishlistScreen()
    }
    /**
     * When the arguments bundle is missing, openOrders falls back to false.
     */
    internal val accountDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val openOrders: Boolean = backStackEntry.arguments?.getBoolean("openOrders") ?: false
        AccountScreen(openOrders)
    }
    /**
     * Nothing is drawn when arguments is null. A bundle that lacks postId yields 0 from getInt.
     */
    internal val postDetailDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        backStackEntry.arguments?.let {
            val postId: Int = it.getInt("postId")
            PostDetailScreen(postId)
        }
    }
}
