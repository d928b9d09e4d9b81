/*
 * Shows the shopping cart. It loads the cart JSON through CartApi on first composition, converts
 * its items into CartLine values, and renders one of four views: a spinner, an error with retry,
 * an empty-cart message, or the item list with a total and a checkout button. Four remembered
 * state holders (items, total, loading, error) decide which view is drawn. reload() writes those
 * holders, and every CartLineRow receives the same holders and coroutine scope, so row actions can
 * update the whole screen.
 */
package ir.prinera.app.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.JsonObject
import ir.prinera.app.data.remote.CartApi
import ir.prinera.app.navigation.Screen
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * CartGreen, CartText and CartSecondary are internal so other files in this module can share them,
 * while CartBackground stays private to this screen.
 */
internal val CartGreen = Color(0xFF65C817)
private val CartBackground = Color(0xFFF4F6F5)
internal val CartText = Color(0xFF202520)
internal val CartSecondary = Color(0xFF929A92)

@Composable
fun CartScreen(
    navController: NavController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders are handed to each CartLineRow by reference, so any write from a row
    // recomposes this screen.
    val items: MutableState<List<CartLine>> = remember { mutableStateOf(emptyList()) }
    // The total is kept as the raw string from the API and only formatted for display; it stays
    // "0" until a load succeeds.
    val total: MutableState<String> = remember { mutableStateOf("0") }
    // Starts as true so the first frame shows the spinner rather than the empty-cart message.
    val loading: MutableState<Boolean> = remember { mutableStateOf(true) }
    val error: MutableState<String?> = remember { mutableStateOf(null) }

    // The load runs in the composition's scope. Loading is set and the old error cleared before
    // the request, and the finally block always clears loading, so after each attempt exactly one
    // of the error, empty or list views is reached. If getCart or parsing throws, items and total
    // keep their previous values.
    fun reload() {
        scope.launch {
            loading.value = true
            error.value = null
            try {
                val cart = CartApi.getCart(context)
                items.value = parseCartItems(cart)
                val totals = cart.getAsJsonObject("totals")
                // A missing "totals" object or "total_items" field falls back to "0".
                total.value = totals?.get("total_items")?.asString ?: "0"
            } catch (e: Exception) {
                error.value = "دریافت سبد خرید ناموفق بود"
            } finally {
                loading.value = false
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CartBackground)
            .padding(12.dp)
    ) {
        Text(
            text = "سبد خرید من",
            color = CartText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 16.dp)
        )

        // Branch order matters: loading wins over error, and error wins over empty. During a
        // reload the list is therefore replaced by the spinner even if items are already present.
        when {
            // weight(1f) lets each state box fill the height left under the title.
            loading.value -> Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = CartGreen)
            }

            error.value != null -> Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This branch is only reached when the error is non-null; the fallback exists
                    // only to satisfy the type.
                    Text(error.value ?: "", color = CartSecondary)
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { reload() },
                        colors = ButtonDefaults.buttonColors(containerColor = CartGreen)
                    ) { Text("تلاش مجدد") }
                }
            }

            items.value.isEmpty() -> Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("سبد خرید شما خالی است", color = CartText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "محصولات مورد علاقه‌ات را به سبد خرید اضافه کن",
                        color = CartSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by the cart item key so they keep their identity when lines
                    // are removed. LazyColumn requires these keys to be unique.
                    items(items.value, key = { it.key }) { item ->
                        CartLineRow(item, scope, context, loading, items, total, error)
                    }
                }

                // Summary card
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("جمع محصولات", color = CartText, fontSize = 13.sp)
                            // For example, a total of "1500000" is shown with digit grouping by
                            // formatCartPrice, followed by the toman label.
                            Text(
                                "${formatCartPrice(total.value)} تومان",
                                color = CartText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        Button(
                            onClick = { navController.navigate(Screen.Checkout.route) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = CartGreen)
                        ) {
                            Text("تکمیل فرآیند سفارش", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns an empty list when the cart has no "items" array. Each element must be an object with
 * key, name and quantity; if one is absent, the accessor throws, and reload turns that into the
 * error view.
 */
internal fun parseCartItems(cart: JsonObject): List<CartLine> {
    val lines = cart.getAsJsonArray("items") ?: return emptyList()
    return lines.map { element ->
        val line = element.asJsonObject
        val images = line.getAsJsonArray("images")
        // Only the first image's thumbnail is used. It is null when the array is missing or empty,
        // or when the first image has no thumbnail.
        val thumb = if (images != null && images.size() > 0) {
            images[0].asJsonObject.get("thumbnail")?.asString
        } else null
        val totals = line.getAsJsonObject("totals")
        val options = mutableListOf<String>()
        // Each entry becomes "name: value"; for example, name "Size" with value "L" gives "Size:
        // L". Entries with a blank or missing name or value are skipped.
        line.getAsJsonArray("item_data")?.forEach { opt ->
            val data = opt.asJsonObject
            val name = data.get("name")?.asString
            val value = data.get("value")?.asString
            if (!name.isNullOrBlank() && !value.isNullOrBlank()) options.add("$name: $value")
        }
        // Variation attributes are used only when no item data was found
        val variation = line.getAsJsonArray("variation")
        // Uses the same "attribute: value" format and the same blank check as the item data above.
        if (options.isEmpty() && variation != null) {
            variation.forEach { v ->
                val pair = v.asJsonObject
                val attr = pair.get("attribute")?.asString
                val value = pair.get("value")?.asString
                if (!attr.isNullOrBlank() && !value.isNullOrBlank()) options.add("$attr: $value")
            }
        }
        // A missing totals object or "line_total" gives a line price of "0".
        CartLine(
            key = line.get("key").asString,
            name = line.get("name").asString,
            image = thumb,
            quantity = line.get("quantity").asInt,
            totalPrice = totals?.get("line_total")?.asString ?: "0",
            attributes = options
        )
    }
}

internal fun formatCartPrice(price: String): String {
    // Only whole-number strings are formatted. Anything else, such as "12.50" or an empty string,
    // is returned unchanged.
    val n = price.toLongOrNull() ?: return price
    // The fa-IR number instance adds grouping separators, so "1500000" comes back grouped in
    // thousands.
    return NumberFormat.getNumberInstance(Locale("fa", "IR")).format(n)
}
