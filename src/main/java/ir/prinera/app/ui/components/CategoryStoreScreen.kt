/*
 * Two Compose store screens, a category browser and a product search, fetch StoreProduct lists
 * through StoreApi and show them in the same two-column grid of product cards. Each screen keeps
 * its own loading, error and product state in remembered values. Each picks one of spinner, error
 * text, empty message or grid in a fixed order of checks. The category screen launches one
 * coroutine per selection and drops replies for categories no longer selected, while the search
 * screen restarts a debounced effect on every edit of its text. Search keeps up to three recent
 * queries in SharedPreferences through a matching load and save pair, and tapping a product card
 * navigates to the product detail route by the product's id.
 */
package ir.prinera.app.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import ir.prinera.app.data.model.StoreProduct
import ir.prinera.app.data.remote.StoreApi
import ir.prinera.app.navigation.Screen
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette shared by both screens and by StoreProductCard, so a change here restyles all of them
 * together.
 */
private val StoreGreen = Color(0xFF65C817)
private val StoreLightGreen = Color(0xFFEFF8E8)
private val StoreBackground = Color(0xFFF4F6F5)
private val StoreText = Color(0xFF202520)
private val StoreSecondary = Color(0xFF929A92)
private val StoreBorder = Color(0xFFE8ECE8)

/**
 * Shows a fixed category column on one side and that category's products on the other.
 * initialCategoryId must match one of the ids below for a card to appear selected, though any
 * string is still passed to the API.
 */
@Composable
fun CategoryStoreScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    initialCategoryId: String = "293"
) {
    // The id strings are sent as-is to StoreApi.getProducts and compared against selectedCategory,
    // so the id, not the title, decides which card is highlighted.
    val categories = listOf(
        StoreCategory("بوم", "293"),
        StoreCategory("سه‌پایه", "187"),
        StoreCategory("لوازم نقاشی", "405"),
        StoreCategory("پارچه", "fabric")
    )

    // Keying remember on initialCategoryId discards a user's tapped selection when the caller
    // passes a new argument. Other state below is not keyed, so the old product list stays until
    // the next load replaces it.
    var selectedCategory by remember(initialCategoryId) { mutableStateOf(initialCategoryId) }
    var products by remember { mutableStateOf<List<StoreProduct>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty-category message
    // before the first load has run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // فانکشن بارگذاری محصولات
    fun loadProducts(category: String) {
        // Each call launches an independent coroutine, so several loads can overlap. The
        // selectedCategory reads below go through the delegated state and see the current
        // selection, not the value at launch time.
        scope.launch {
            isLoading = true
            errorMessage = null
            try {
                // Network failures and thrown parse errors land in the catch below, while a reply
                // with success false is handled as an error message with an empty list.
                val response = StoreApi.getProducts(category)
                // A reply for a category that is no longer selected is dropped, so a slower earlier
                // load cannot overwrite the new category's list or end its spinner.
                if (category != selectedCategory) return@launch
                if (response.success) {
                    products = response.products
                } else {
                    products = emptyList()
                    errorMessage = "دریافت محصولات ناموفق بود"
                }
            } catch (e: Exception) {
                if (category != selectedCategory) return@launch
                products = emptyList()
                errorMessage = "ارتباط با فروشگاه برقرار نشد"
            } finally {
                // Only the load for the still-selected category clears the spinner. A stale load
                // must not clear it, because the newer load already set isLoading to true and is
                // still waiting.
                if (category == selectedCategory) isLoading = false
            }
        }
    }

    // Keyed on initialCategoryId, so it runs when the screen enters composition and again when a
    // new argument resets the selection. Other loads come from category taps.
    LaunchedEffect(initialCategoryId) {
        // After a reset by a new argument, selectedCategory already equals initialCategoryId, so
        // this loads the new initial category.
        loadProducts(selectedCategory)
    }

    // The category column takes weight 1 and the product area weight 4, so they split the row
    // width one fifth to four fifths.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(StoreBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // لیست دسته‌بندی‌ها (سمت راست)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 5.dp, top = 8.dp, end = 3.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            categories.forEach { category ->
                val isSelected = selectedCategory == category.id
                // weight(1f) inside the Column makes the four cards share the column height
                // equally after the 8 dp gaps, rather than sizing to their text.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clickable {
                            // Tapping the already selected card does nothing, so it never triggers
                            // a redundant reload or clears the current list.
                            if (selectedCategory != category.id) {
                                selectedCategory = category.id
                                loadProducts(category.id)
                            }
                        },
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isSelected) StoreLightGreen else Color.White
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(
                        width = if (isSelected) 1.dp else 0.7.dp,
                        color = if (isSelected) StoreGreen else StoreBorder
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 2.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = category.title,
                            color = if (isSelected) StoreGreen else StoreText,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 2
                        )

                        Spacer(modifier = Modifier.height(5.dp))

                        // The glyph is only a selected or unselected marker and has no click
                        // handling of its own.
                        Text(
                            text = if (isSelected) "›" else "⌄",
                            color = StoreSecondary,
                            fontSize = 16.sp
                        )
                    }
                }
            }
        }

        // بخش محصولات (سمت چپ)
        Box(
            modifier = Modifier
                .weight(4f)
                .fillMaxHeight()
        ) {
            // Order matters: the spinner wins over a stale error, and the empty message appears
            // only after a successful load that returned no products.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = StoreGreen
                    )
                }
                errorMessage != null -> {
                    Text(
                        text = errorMessage ?: "",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(12.dp),
                        color = StoreSecondary,
                        fontSize = 12.sp
                    )
                }
                products.isEmpty() -> {
                    Text(
                        text = "محصولی در این دسته وجود ندارد",
                        modifier = Modifier.align(Alignment.Center),
                        color = StoreSecondary,
                        fontSize = 12.sp
                    )
                }
                else -> {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = 3.dp,
                            top = 8.dp,
                            end = 5.dp,
                            bottom = 12.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // Product ids serve as lazy item keys, so the reply must not repeat an id;
                        // lazy grids reject duplicate keys at runtime.
                        items(products, key = { it.id }) { product ->
                            StoreProductCard(
                                product = product,
                                onClick = { navController.navigate(Screen.ProductDetail.createRoute(product.id)) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card used by both screens. It shows image, name, an optional struck-through regular price and
 * the current price. Clicks are delegated to onClick so each screen decides navigation.
 */
@Composable
private fun StoreProductCard(
    product: StoreProduct,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier.padding(7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Fixed 105 dp height with Fit scaling keeps every image slot the same size whatever
            // the source image's aspect ratio.
            AsyncImage(
                model = product.image,
                contentDescription = product.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(105.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(8.dp))

            // minLines and maxLines both set to 2 give every card the same name height, so cards
            // in one grid row line up even when one name is short.
            Text(
                text = product.name,
                color = StoreText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                minLines = 2
            )

            Spacer(modifier = Modifier.height(7.dp))

            // on_sale both adds the struck-through regular price and turns the main price green.
            // When it is false, regular_price is never shown.
            if (product.on_sale) {
                Text(
                    text = "${formatStorePrice(product.regular_price)} تومان",
                    color = StoreSecondary,
                    fontSize = 9.sp,
                    textDecoration = TextDecoration.LineThrough
                )
            }

            Text(
                text = "${formatStorePrice(product.price)} تومان",
                color = if (product.on_sale) StoreGreen else StoreText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Formats a price string for display, or returns it unchanged when it is not a whole number.
 */
private fun formatStorePrice(price: String): String {
    // toLongOrNull rejects blanks, decimals and separators. For example, "12.5" or "" comes back
    // as is, while "-300" still parses and is formatted.
    val number = price.toLongOrNull() ?: return price
    // A new NumberFormat is created on each call because these instances are not thread-safe.
    // Grouping and digit style follow the fa-IR locale, so "1500000" gains thousands separators in
    // that locale's form.
    return NumberFormat.getNumberInstance(Locale("fa", "IR")).format(number)
}

/**
 * Search screen whose results depend only on searchText. Every edit, including picking a recent
 * search, restarts the effect below.
 */
@Composable
fun SearchScreen(navController: NavController) {
    val context = LocalContext.current
    var searchText by remember { mutableStateOf("") }
    // Read from SharedPreferences once when the screen enters composition. Later changes are held
    // here and written back with saveSearchHistory.
    var recentSearches by remember { mutableStateOf(loadRecentSearches(context)) }
    var products by remember { mutableStateOf<List<StoreProduct>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Separates "searched and found nothing" from "not searched yet", so the not-found message
    // does not show while a first query is still being debounced.
    var hasSearched by remember { mutableStateOf(false) }

    // Each change of searchText cancels the running block and starts a new one. That cancellation
    // is what makes the delay below a debounce.
    LaunchedEffect(searchText) {
        val query = searchText.trim()

        // A blank or whitespace-only query resets all result state at once, with no delay and no
        // history entry.
        if (query.isEmpty()) {
            products = emptyList()
            isLoading = false
            errorMessage = null
            hasSearched = false
            return@LaunchedEffect
        }

        // If another keystroke arrives within 500 ms, this block is cancelled here, so neither the
        // history nor the API sees the partial query.
        delay(500)

        // Moves the query to the front, removes a case-insensitive duplicate and keeps three. For
        // example, ["Brush","Pen","Ink"] with query "pen" becomes ["pen","Brush","Ink"].
        recentSearches = listOf(query)
            .plus(recentSearches.filterNot { it.equals(query, ignoreCase = true) })
            .take(3)

        // History is saved before the request, so queries that later fail or return nothing are
        // still remembered.
        saveSearchHistory(context, recentSearches)

        isLoading = true
        errorMessage = null
        hasSearched = true

        try {
            val response = StoreApi.searchProducts(query)

            if (response.success) {
                products = response.products
            } else {
                products = emptyList()
                errorMessage = "جست‌وجوی محصولات ناموفق بود"
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so a search cancelled by a newer keystroke ends quietly instead of showing
            // the connection error. The finally block still runs.
            throw cancellation
        } catch (e: Exception) {
            products = emptyList()
            errorMessage = "ارتباط با فروشگاه برقرار نشد"
        } finally {
            isLoading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StoreBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "جست‌وجوی محصولات",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            color = StoreText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    text = "جست‌وجو...",
                    color = StoreSecondary
                )
            },
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = StoreGreen,
                focusedBorderColor = StoreGreen,
                unfocusedBorderColor = StoreBorder
            ),
            singleLine = true
        )

        Spacer(modifier = Modifier.height(12.dp))

        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Same precedence as the category screen, with two extra states: blank text shows the
            // history, and "no results" needs hasSearched.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = StoreGreen
                    )
                }

                errorMessage != null -> {
                    Text(
                        text = errorMessage ?: "",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp),
                        color = StoreSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // isBlank matches the trim-then-isEmpty check in the effect, so the history view
                // appears exactly when the effect has reset the results.
                searchText.isBlank() -> {
                    if (recentSearches.isEmpty()) {
                        Text(
                            text = "هنوز جست‌وجویی انجام نداده‌اید.",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(20.dp),
                            color = StoreSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    text = "جست‌وجوهای اخیر",
                                    color = StoreText,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )

                                // Clears both the in-memory list and the stored copy, so the
                                // history stays empty after the screen is recreated.
                                TextButton(
                                    onClick = {
                                        recentSearches = emptyList()
                                        saveSearchHistory(context, emptyList())
                                    }
                                ) {
                                    Text(
                                        text = "پاک کردن",
                                        color = StoreSecondary
                                    )
                                }
                            }

                            // Tapping an entry puts it back in the field. That restarts the
                            // effect, which reruns the search after the debounce and moves the
                            // entry to the top.
                            recentSearches.forEach { search ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .clickable { searchText = search },
                                    shape = RoundedCornerShape(10.dp),
                                    colors = CardDefaults.cardColors(containerColor = Color.White),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(14.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = search,
                                            color = StoreText,
                                            fontSize = 13.sp
                                        )

                                        Text(
                                            text = "↶",
                                            color = StoreSecondary,
                                            fontSize = 18.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Without hasSearched, a new query still in its 500 ms delay falls through to the
                // empty grid below instead of this message.
                products.isEmpty() && hasSearched -> {
                    Text(
                        text = "محصولی با این عبارت پیدا نشد.",
                        modifier = Modifier.align(Alignment.Center),
                        color = StoreSecondary,
                        fontSize = 13.sp
                    )
                }

                else -> {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(products, key = { it.id }) { product ->
                            StoreProductCard(
                                product = product,
                                onClick = { navController.navigate(Screen.ProductDetail.createRoute(product.id)) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the newline-joined history written by saveSearchHistory. File name and key must stay
 * identical in both functions.
 */
private fun loadRecentSearches(context: Context): List<String> {
    val preferences = context.getSharedPreferences(
        "prinera_search_history",
        Context.MODE_PRIVATE
    )

    // A missing key gives "", which splits to a single blank entry that the filter removes, so a
    // fresh install yields an empty list. take(3) caps stored data regardless of how it was
    // written.
    return preferences
        .getString("items", "")
        .orEmpty()
        .split("\n")
        .filter { it.isNotBlank() }
        .take(3)
}

/**
 * Stores the list as one newline-joined string under the same file and key that loadRecentSearches
 * reads.
 */
private fun saveSearchHistory(
    context: Context,
    searches: List<String>
) {
    val preferences = context.getSharedPreferences(
        "prinera_search_history",
        Context.MODE_PRIVATE
    )

    // apply() writes in the background without blocking the UI thread. The in-memory state is
    // already updated by the callers, so the screen does not wait for the write.
    preferences.edit()
        .putString("items", searches.take(3).joinToString("\n"))
        .apply()
}
