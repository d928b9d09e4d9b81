/*
 * Draws Home's top bar: an optional menu button and the app name, then search and notification
 * buttons pushed to the far end. Every action is a callback that defaults to a no-op, so a button
 * does nothing unless the caller supplies a handler. The red dot on the notification icon appears
 * only when both hasNotifications and showNotificationsDot are true.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.prinera.app.R
import ir.prinera.app.ui.theme.ParsBoomText
import ir.prinera.app.ui.theme.ParsBoomWhite

/**
 * White top bar. The menu button calls onMenuClick, which is how Home opens its drawer.
 */
@Composable
fun HomeHeader(
    onSearchClick: () -> Unit = {},
    onNotificationsClick: () -> Unit = {},
    onMenuClick: () -> Unit = {},
    showHamburgerMenu: Boolean = false,
    hasNotifications: Boolean = false,
    showNotificationsDot: Boolean = true
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ParsBoomWhite)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // showHamburgerMenu defaults to false, so the menu button appears only for callers that
        // pass true.
        if (showHamburgerMenu) {
            IconButton(onClick = onMenuClick) {
                Icon(Icons.Default.Menu, contentDescription = "منو", tint = ParsBoomText)
            }
        }
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = ParsBoomText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer takes all leftover width, which pushes the search and notification
        // buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onSearchClick) {
            Icon(Icons.Default.Search, contentDescription = "جست‌وجو", tint = ParsBoomText)
        }
        IconButton(onClick = onNotificationsClick) {
            // The Box lets the dot be drawn over the icon instead of beside it.
            Box {
                Icon(Icons.Default.Notifications, contentDescription = "اعلان‌ها", tint = ParsBoomText)
                // showNotificationsDot defaults to true, so by default the dot simply follows
                // hasNotifications; with hasNotifications true and showNotificationsDot false, no
                // dot is drawn.
                if (hasNotifications && showNotificationsDot) {
                    // An 8 dp red circle aligned to the icon's top-end corner, with its own
                    // description for screen readers.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(8.dp)
                            .background(Color.Red, CircleShape)
                            .semantics { contentDescription = "اعلان تازه" }
                    )
                }
            }
        }
    }
}
