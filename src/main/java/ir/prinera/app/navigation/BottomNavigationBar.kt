/*
 * Draws the bottom navigation bar with one tab for each entry in a fixed list, and marks a tab
 * selected when the current route equals its screen's route. Tapping a tab only reports that route
 * through the callback. The caller does the navigation and must pass the new route back in for the
 * highlight to move.
 */
package ir.prinera.app.navigation

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import ir.prinera.app.R
import ir.prinera.app.ui.theme.parsBoomGreen
import ir.prinera.app.ui.theme.parsBoomSecondaryText

/**
 * The list order is the order of the tabs in the bar, and each title doubles as its icon's content
 * description.
 */
private val navItems = listOf(
    BottomNavItem(Screen.Home,       "خانه",        R.drawable.ic_nav_home),
    BottomNavItem(Screen.Categories, "دسته‌بندی",   R.drawable.ic_nav_categories),
    BottomNavItem(Screen.Cart,       "سبد خرید",    R.drawable.ic_nav_cart),
    BottomNavItem(Screen.Wishlist,   "علاقه‌مندی", R.drawable.ic_nav_wishlist),
    BottomNavItem(Screen.Account,    "کاربری",      R.drawable.ic_nav_account),
)

@Composable
fun PrineRaBottomBar(
    currentRoute: String?,
    onNavigate: (String) -> Unit
) {
    NavigationBar {
        // A null currentRoute matches no tab, so no tab is highlighted.
        navItems.forEach { item ->
            val selected = currentRoute == item.screen.route
            // The indicator colour is transparent, so selection shows only through the green icon
            // and label colour.
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(item.screen.route) },
                icon = {
                    Icon(
                        painter = painterResource(id = item.icon),
                        contentDescription = item.title
                    )
                },
                label = { Text(text = item.title, fontSize = 10.sp) },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor       = parsBoomGreen,
                    selectedTextColor       = parsBoomGreen,
                    indicatorColor          = Color.Transparent,
                    unselectedIconColor     = parsBoomSecondaryText,
                    unselectedTextColor     = parsBoomSecondaryText,
                )
            )
        }
    }
}
