/*
 * Runs the whole app as one Compose activity. Inside the theme, a single NavController is created
 * and shared by the bottom bar and the navigation graph, so both work on the same back stack. The
 * current entry is read as state, so the bar recomposes after every navigation and can highlight
 * the right tab. A tab tap navigates with the start destination kept as the base of the stack.
 */
package ir.prinera.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ir.prinera.app.navigation.PrineRaBottomBar
import ir.prinera.app.navigation.PrineRaNavGraph
import ir.prinera.app.ui.theme.PrineRaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PrineRaTheme {
                val navController = rememberNavController()
                val backStackEntry by navController.currentBackStackEntryAsState()
                Scaffold(
                    bottomBar = {
                        // The Account route carries "?openOrders=..."; the bar compares plain routes.
                        PrineRaBottomBar(currentRoute = backStackEntry?.destination?.route?.substringBefore('?')) { route ->
                            navController.navigate(route) {
                                // Pops everything above the start destination before pushing the
                                // tab, so switching tabs never piles up entries and Back from any
                                // tab returns to the start.
                                popUpTo(navController.graph.findStartDestination().id)
                                // Tapping the tab that is already on top reuses that entry instead
                                // of stacking a second copy.
                                launchSingleTop = true
                            }
                        }
                    }
                ) { padding ->
                    PrineRaNavGraph(navController = navController, modifier = Modifier.padding(padding))
                }
            }
        }
    }
}
