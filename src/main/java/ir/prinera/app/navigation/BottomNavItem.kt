/*
 * Pairs a destination screen with the label and drawable shown on one bottom-bar tab.
 */
package ir.prinera.app.navigation

import androidx.annotation.DrawableRes

data class BottomNavItem(
    val screen: Screen,
    val title: String,
    @DrawableRes val icon: Int
)
