/*
 * Loads the orders list into Compose state, raising a loading flag around the repository call and
 * switching to ORDERS mode only if the call succeeds.
 */
package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import ir.prinera.app.data.model.OrdersResponse
import ir.prinera.app.data.repository.AccountRepository

internal suspend fun loadOrders(
    repository: AccountRepository,
    ordersLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    ordersData: MutableState<OrdersResponse?>,
    mode: MutableState<AccountMode>
) {
    ordersLoading.value = true
    errorMessage.value = ""

    try {
        ordersData.value = repository.getOrders()
        mode.value = AccountMode.ORDERS
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "دریافت سفارش‌ها ناموفق بود."
    }

    // Reached after both success and a caught exception, so the flag is lowered either way.
    ordersLoading.value = false
}
