/*
 * Builds the app's navigation graph and its home page. The NavHost maps each Screen route to a
 * composable and reads typed route arguments; the payment destination instead reads strings that
 * were left in the previous back-stack entry's savedStateHandle. The Home route renders
 * PlaceholderPage with the title "خانه", which shows a drawer and the scrollable home sections;
 * any other title shows only centered text. PlaceholderPage reloads posts whenever the current
 * entry is Home and sets the notification dot from them. It also watches the "scroll_to_contact"
 * flag on the Home entry, scrolls the contact section into view when the flag is true, and then
 * clears it.
 */
package ir.prinera.app.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import ir.prinera.app.data.model.WordPressPost
import ir.prinera.app.data.repository.PostsRepository
import ir.prinera.app.ui.components.AccountScreen
import ir.prinera.app.ui.components.CartScreen
import ir.prinera.app.ui.components.CategoryStoreScreen
import ir.prinera.app.ui.components.CheckoutScreen
import ir.prinera.app.ui.components.ContactUsSection
import ir.prinera.app.ui.components.DailyDiscountCard
import ir.prinera.app.ui.components.HomeBannerSlider
import ir.prinera.app.ui.components.HomeCategoryShortcuts
import ir.prinera.app.ui.components.HomeHeader
import ir.prinera.app.ui.components.NotificationsScreen
import ir.prinera.app.ui.components.PaymentScreen
import ir.prinera.app.ui.components.PostDetailScreen
import ir.prinera.app.ui.components.ProductDetailScreen
import ir.prinera.app.ui.components.SearchScreen
import ir.prinera.app.ui.components.WishlistScreen
import ir.prinera.app.ui.theme.ParsBoomBackground
import kotlinx.coroutines.launch

// ─── NavGraph ─────────────────────────────────────────────────────────────────

@Composable
fun PrineRaNavGraph(
    navController     : NavHostController,
    modifier          : Modifier = Modifier
) {
    // The start destination is Home, and each composable block below is one destination keyed by
    // its route string.
    NavHost(navController = navController, startDestination = Screen.Home.route, modifier = modifier) {
        // This title string is the exact value PlaceholderPage compares to choose the drawer home
        // layout, so changing one without the other falls back to the centered-text page.
        composable(Screen.Home.route)      { PlaceholderPage("خانه",      navController) }
        composable(Screen.Search.route)    { SearchScreen(navController) }
        // The header sits above the store, and weight(1f) gives the store all the height left
        // below it.
        composable(Screen.Categories.route) {
            Column(Modifier.fillMaxSize().background(ParsBoomBackground)) {
                HomeHeader(onSearchClick = { navController.navigate(Screen.Search.route) }, showNotificationsDot = false)
                CategoryStoreScreen(modifier = Modifier.weight(1f), navController = navController)
            }
        }
        // categoryId arrives as a string, and a missing value falls back to the fixed id "293".
        composable(
            route     = Screen.CategorySelection.route,
            arguments = listOf(navArgument("categoryId") { type = NavType.StringType })
        ) { back ->
            val id = back.arguments?.getString("categoryId") ?: "293"
            Column(Modifier.fillMaxSize().background(ParsBoomBackground)) {
                // Unlike the Categories tab, this header gets no search callback.
                HomeHeader(showNotificationsDot = false)
                CategoryStoreScreen(modifier = Modifier.weight(1f), navController = navController, initialCategoryId = id)
            }
        }
        composable(Screen.Cart.route)    { CartScreen(navController) }
        composable(Screen.Checkout.route) { CheckoutScreen(navController) }
        // The three values come from the previous entry's savedStateHandle, so the screen that
        // navigates here must set these keys first. A missing previous entry or a missing key
        // yields an empty string, not null.
        composable(Screen.Payment.route) {
            val prev = navController.previousBackStackEntry
            PaymentScreen(
                navController     = navController,
                orderNumber       = prev?.savedStateHandle?.get<String>("payment_order_number").orEmpty(),
                orderTotal        = prev?.savedStateHandle?.get<String>("payment_total").orEmpty(),
                orderStatus       = prev?.savedStateHandle?.get<String>("payment_order_status").orEmpty()
            )
        }
        composable(Screen.Wishlist.route) { WishlistScreen() }
        // openOrders is an optional query argument with a default of false. The plain account
        // route still matches, while "${Screen.Account.route}?openOrders=true" asks the account
        // screen to open orders on launch.
        composable(
            route     = "${Screen.Account.route}?openOrders={openOrders}",
            arguments = listOf(navArgument("openOrders") { type = NavType.BoolType; defaultValue = false })
        ) { backStack ->
            val openOrders = backStack.arguments?.getBoolean("openOrders") ?: false
            AccountScreen(openOrdersOnLaunch = openOrders)
        }
        // Tapping a post pushes its detail page, with the post id built into the route by
        // createRoute.
        composable(Screen.Notifications.route) {
            NotificationsScreen(onPostClick = { post -> navController.navigate(Screen.PostDetail.createRoute(post.id)) })
        }
        // getInt never returns null, so the elvis exit only runs when the arguments bundle itself
        // is null, and the destination then composes nothing.
        composable(
            route     = Screen.PostDetail.route,
            arguments = listOf(navArgument("postId") { type = NavType.IntType })
        ) { backStack ->
            val postId = backStack.arguments?.getInt("postId") ?: return@composable
            PostDetailScreen(postId = postId)
        }
        // This follows the same rule as post detail: only a null arguments bundle skips composing,
        // and a missing key would read as 0.
        composable(
            route     = Screen.ProductDetail.route,
            arguments = listOf(navArgument("productId") { type = NavType.IntType })
        ) { backStack ->
            val productId = backStack.arguments?.getInt("productId") ?: return@composable
            ProductDetailScreen(productId = productId, navController = navController)
        }
    }
}

// ─── Placeholder page (Home with drawer, otherwise a centered title) ──────────

@Composable
private fun PlaceholderPage(title: String, navController: NavHostController) {
    val ctx               = LocalContext.current
    val drawerState       = rememberDrawerState(DrawerValue.Closed)
    val scope             = rememberCoroutineScope()
    // These posts are held here so that the notification click marks exactly the last loaded list
    // as seen.
    var posts             by remember { mutableStateOf(emptyList<WordPressPost>()) }
    var hasNewNotifItems  by remember { mutableStateOf(false) }
    // This is observed as state, so the effects keyed on it restart whenever navigation changes
    // the current entry.
    val backStackEntry    by navController.currentBackStackEntryAsState()

    // The effect reruns on every back-stack change but loads only while Home is current, so each
    // return to Home refreshes posts and the dot. Any exception is swallowed, which leaves the
    // previous posts and dot value unchanged.
    LaunchedEffect(backStackEntry) {
        if (backStackEntry?.destination?.route == Screen.Home.route) {
            try {
                posts = PostsRepository.getPosts(ctx)
                // This runs only if getPosts succeeded, and it is computed against the freshly
                // loaded list.
                hasNewNotifItems = PostsRepository.hasNewPosts(ctx, posts)
            } catch (_: Exception) {}
        }
    }

    val homeScrollState = rememberScrollState()
    // This requester is passed to ContactUsSection, and the flag collector below calls
    // bringIntoView on it.
    val contactBringIntoViewRequester = remember { BringIntoViewRequester() }

    // getBackStackEntry throws if Home is not on the back stack. This page is composed only for
    // the Home destination, so the lookup finds it, and it is repeated whenever the current entry
    // changes.
    val homeEntry = remember(backStackEntry) {
        navController.getBackStackEntry(Screen.Home.route)
    }
    // The StateFlow first emits the stored value, false by default. When any code sets
    // "scroll_to_contact" to true on the Home entry, this scrolls to the contact section and
    // writes false back, so the scroll does not repeat on the next collection.
    LaunchedEffect(homeEntry) {
        homeEntry.savedStateHandle.getStateFlow("scroll_to_contact", false).collect { shouldScroll ->
            if (shouldScroll && title == "خانه") {
                contactBringIntoViewRequester.bringIntoView()
                homeEntry.savedStateHandle["scroll_to_contact"] = false
            }
        }
    }

    if (title == "خانه") {
        ModalNavigationDrawer(
            drawerState      = drawerState,
            drawerContent    = {
                ModalDrawerSheet(modifier = Modifier.width(280.dp)) {
                    Column(
                        modifier = Modifier.fillMaxHeight().padding(16.dp)
                    ) {
                        // ── Error report button ──────────────────────────────────────
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { scope.launch { drawerErrorAction(drawerState, ctx) } }
                                .padding(vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text       = "گزارش خطا",
                                fontSize   = 15.sp
                            )
                        }


                        // The weighted spacer takes all free height, which pushes the credit text
                        // to the bottom of the drawer.
                        Spacer(Modifier.weight(1f))

                        // ── Developer credit ─────────────────────────────────────────
                        val creditText = buildAnnotatedString {
                            append("ساخته شده توسط ")
                            pushStringAnnotation("SIGMA_URL", "https://studio.example")
                            withStyle(SpanStyle(color = Color.Red, fontWeight = FontWeight.Bold)) {
                                append("نمونه")
                            }
                            pop()
                        }
                        // onClick gets a character offset, and getStringAnnotations(tag, offset,
                        // offset) returns the annotations that cover it. A tap on the prefix finds
                        // none and does nothing, while a tap on the red word opens its URI with
                        // ACTION_VIEW.
                        ClickableText(
                            text     = creditText,
                            style    = TextStyle(fontSize = 12.sp),
                            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 12.dp),
                            onClick  = { offset ->
                                creditText.getStringAnnotations("SIGMA_URL", offset, offset)
                                    .firstOrNull()?.let { annotation ->
                                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
                                    }
                            }
                        )
                    }
                }
            }
        ) {
            // verticalScroll uses the remembered state, so bringIntoView on the contact requester
            // scrolls this column.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ParsBoomBackground)
                    .verticalScroll(homeScrollState),
                verticalArrangement = Arrangement.Top
            ) {
                // The notification click clears the dot locally, marks the currently held posts as
                // seen, and then navigates. The menu click opens the drawer through a coroutine on
                // the remembered scope.
                HomeHeader(
                    onSearchClick        = { navController.navigate(Screen.Search.route) },
                    onNotificationsClick = {
                        hasNewNotifItems = false
                        PostsRepository.markNotificationsAsSeen(ctx, posts)
                        navController.navigate(Screen.Notifications.route)
                    },
                    onMenuClick          = { scope.launch { drawerOpenAction(drawerState) } },
                    showHamburgerMenu    = true,
                    hasNotifications     = hasNewNotifItems
                )
                HomeBannerSlider()
                HomeCategoryShortcuts(navController)
                DailyDiscountCard(navController)
                // This section receives the requester that the "scroll_to_contact" collector
                // targets.
                ContactUsSection(contactBringIntoViewRequester)
            }
        }
    } else {
        // Non-home titles get only centered text. The post-loading effect above still runs, but it
        // does nothing unless the current route is Home.
        Box(
            modifier         = Modifier.fillMaxSize().background(ParsBoomBackground),
            contentAlignment = Alignment.Center
        ) { Text(title, fontSize = 18.sp) }
    }
}
