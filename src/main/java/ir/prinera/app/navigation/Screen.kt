/*
 * Names each navigation route as a string. Parameterized screens pair a template route, which
 * holds a placeholder and is used when the destination is registered, with createRoute, which
 * fills that placeholder to build the string passed when navigating.
 */
package ir.prinera.app.navigation

/**
 * Because the class is sealed, every screen is one of the objects declared below.
 */
public sealed class Screen(
    public val route: String,
) {
    public data object Home : Screen(route = "home")

    public data object Account : Screen(route = "account")

    public data object Categories : Screen(route = "categories")

    public data object CategorySelection : Screen(route = "categories/{categoryId}") {
        /**
         * For example, createRoute("5") gives "categories/5", which matches the template above.
         */
        public fun createRoute(categoryId: String): String = "categories/$categoryId"
    }

    public data object PostDetail : Screen(route = "post_detail/{postId}") {
        public fun createRoute(postId: Int): String = "post_detail/$postId"
    }

    public data object Wishlist : Screen(route = "wishlist")

    public data object Checkout : Screen(route = "checkout")

    public data object Payment : Screen(route = "payment")

    public data object Notifications : Screen(route = "notifications")

    public data object Search : Screen(route = "search")

    public data object ProductDetail : Screen(route = "product_detail/{productId}") {
        public fun createRoute(productId: Int): String = "product_detail/$productId"
    }

    public data object Cart : Screen(route = "cart")
}
