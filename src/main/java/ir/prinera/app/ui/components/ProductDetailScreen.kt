/*
 * Shows one store product in Compose: a header with a back action, then a loading, error or detail
 * state, then a bottom bar with a quantity stepper and an add-to-cart button. A single
 * LaunchedEffect keyed on productId loads the product from StoreApi first and then checks the
 * wishlist through TokenManager and WishlistRepository. It writes into remembered state that the
 * whole layout reads. The price, stock label and cart eligibility are derived on every
 * recomposition from the loaded product and the option chosen in each attribute. formatDetailPrice
 * turns integer price strings into locale-grouped numbers and leaves any other text unchanged.
 */
package ir.prinera.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import ir.prinera.app.data.local.TokenManager
import ir.prinera.app.data.model.StoreProductDetail
import ir.prinera.app.data.remote.StoreApi
import ir.prinera.app.data.repository.WishlistRepository
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Private palette shared by every part of this screen, so a colour changed here changes the
 * header, cards, stepper and button together.
 */
private val DetailGreen = Color(0xFF65C817)
private val DetailBackground = Color(0xFFF4F6F5)
private val DetailText = Color(0xFF202520)
private val DetailSecondary = Color(0xFF929A92)
private val DetailDisabled = Color(0xFFB8BDB8)

/**
 * Loads and renders the detail for productId and pops the back stack from the header. All network
 * work runs either in the keyed LaunchedEffect or in coroutines started from click handlers on the
 * remembered scope, so recomposition itself never calls the network.
 */
@Composable
fun ProductDetailScreen(
    productId: Int,
    navController: NavController
) {
    // Holds the last loaded product. It stays null until the first successful fetch and feeds the
    // detail local that the layout reads.
    var product by remember { mutableStateOf<StoreProductDetail?>(null) }
    // Starts true so the first frame shows the spinner rather than an empty body before the effect
    // has run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // One choice per attribute group, keyed by the attribute's name. A choice replaces only the
    // previous one in its own group.
    var selectedOptions by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keyed on productId, so opening a different product starts again at 1 instead of carrying
    // over the old count.
    var quantity by remember(productId) { mutableIntStateOf(1) }
    // Set for the duration of one add-to-cart call. It both disables the button and switches its
    // label.
    var isAddingToCart by remember { mutableStateOf(false) }

    // Keyed on productId, so the heart starts empty and shows a spinner for each new product until
    // the wishlist check finishes.
    var isFavorite by remember(productId) { mutableStateOf(false) }
    var isWishlistLoading by remember(productId) { mutableStateOf(true) }
    // True only while a single add or remove request is in flight. It blocks further taps on the
    // heart until the request settles.
    var isWishlistUpdating by remember { mutableStateOf(false) }

    // Scope tied to this composable's lifetime. Wishlist toggles and cart adds launched on it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs again whenever productId changes. The product fetch finishes before the wishlist check
    // starts, so a slow wishlist request never delays the product body, only the heart.
    LaunchedEffect(productId) {
        isLoading = true
        errorMessage = null
        // Clears the previous choice so a selection made for another product cannot match this
        // product's variations.
        selectedOptions = emptyMap()

        try {
            // On failure the product is left as it was. The error branch below is still shown,
            // because errorMessage is tested before detail.
            product = StoreApi.getProductDetail(productId)
        } catch (_: Exception) {
            errorMessage = "دریافت اطلاعات محصول ناموفق بود"
        } finally {
            // Cleared in finally so the spinner ends on success and on failure alike.
            isLoading = false
        }

        isWishlistLoading = true
        try {
            val token = TokenManager.getToken(context)
            // A null or blank token means the user is not signed in. The heart is then simply
            // shown empty and no wishlist request is made.
            isFavorite = if (token.isNullOrBlank()) {
                false
            } else {
                // Fetches every wishlist item and marks the heart as filled if any item carries
                // this productId. Duplicate entries make no difference to the result.
                WishlistRepository
                    .getItems(token)
                    .any { item ->
                        item.productId == productId
                    }
            }
        } catch (_: Exception) {
            // Any failure during the check falls back to an empty heart rather than showing an
            // error.
            isFavorite = false
        } finally {
            isWishlistLoading = false
        }
    }

    // Local val copy so the nullable state can be smart-cast to non-null inside the branches
    // below.
    val detail = product
    // Picks the first variation whose every attribute value equals the choice in that group. Until
    // each group has a choice the result is null, for example on first load or right after
    // productId changes.
    val selectedVariation = detail?.variations?.firstOrNull { variation ->
        selectedOptions.isNotEmpty() && variation.attributes.all { (name, value) -> selectedOptions[name] == value }
    }
    // Falls back from the variation price to the product price and then to "0". The price line
    // therefore always has text, even before the product has loaded.
    val displayPrice = selectedVariation?.price ?: detail?.price ?: "0"
    val isVariableProduct = detail?.type == "variable"
    // A variable product needs a selected variation that is both in stock and purchasable, while
    // any other type needs only the product's in_stock. For example, type "variable" with no
    // option chosen gives a null selectedVariation, so the result is false and the button stays
    // disabled.
    val canAddToCart = detail?.let {
        if (it.type == "variable") selectedVariation?.in_stock == true && selectedVariation.purchasable
        else it.in_stock
    } ?: false

    // A vertical frame with a fixed header, a body that takes the remaining height through
    // weight(1f), and an optional bottom bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DetailBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pops back to the previous destination and leaves any in-flight coroutines to be
            // cancelled with the scope.
            TextButton(onClick = { navController.popBackStack() }) {
                Text(
                    text = "بازگشت",
                    color = DetailGreen,
                    fontWeight = FontWeight.Bold
                )
            }

            // Pushes the title to the far end of the header row.
            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = "جزئیات محصول",
                color = DetailText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
            )
        }

        // Exactly one of the spinner, the error text or the detail column fills the body. The
        // order of the checks means loading wins over error, and error wins over a stale product.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = DetailGreen)
            }
        } else if (errorMessage != null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = errorMessage.orEmpty(),
                    color = DetailSecondary
                )
            }
        } else if (detail != null) {
            // The scrollable detail content. It is weighted so it shrinks to leave room for the
            // bottom bar instead of pushing it off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp)
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        val images = detail.images

                        // The pager and thumbnails exist only when there are images, so pagerState
                        // is never created with zero pages.
                        if (images.isNotEmpty()) {
                            val pagerState = rememberPagerState(
                                pageCount = { images.size }
                            )
                            // A separate scope used by the thumbnails to animate the pager.
                            val galleryScope = rememberCoroutineScope()

                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.TopStart
                            ) {
                                HorizontalPager(
                                    state = pagerState,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(260.dp)
                                ) { page ->
                                    AsyncImage(
                                        model = images[page],
                                        contentDescription = detail.name,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit
                                    )
                                }

                                // A round heart button laid over the top end of the gallery. It is
                                // clickable only when neither the initial wishlist check nor a
                                // toggle is running, which prevents overlapping add and remove
                                // requests.
                                Surface(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(8.dp)
                                        .size(44.dp)
                                        .clickable(enabled = !isWishlistLoading && !isWishlistUpdating) {
                                            scope.launch {
                                                // The token is read again on each tap, so signing in
                                                // while on this screen takes effect without
                                                // reloading it.
                                                val token = TokenManager.getToken(context)

                                                // Signed-out users get a short toast and nothing
                                                // else. The function returns before
                                                // isWishlistUpdating is set, so no spinner flashes.
                                                if (token.isNullOrBlank()) {
                                                    Toast.makeText(
                                                        context,
                                                        "برای افزودن محصول به علاقه‌مندی‌ها ابتدا وارد حساب کاربری شوید",
                                                        Toast.LENGTH_SHORT
                                                    ).show()

                                                    return@launch
                                                }

                                                isWishlistUpdating = true

                                                try {
                                                    // Which request is sent depends on the current
                                                    // isFavorite. The flag flips only after the
                                                    // repository call returns, so a failed request
                                                    // leaves the heart as it was.
                                                    if (isFavorite) {
                                                        WishlistRepository.removeItem(token, productId)
                                                        isFavorite = false

                                                        Toast.makeText(
                                                            context,
                                                            "از لیست علاقه‌مندی‌ها حذف شد",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    } else {
                                                        WishlistRepository.addItem(token, productId)
                                                        isFavorite = true

                                                        Toast.makeText(
                                                            context,
                                                            "به علاقه‌مندی‌ها اضافه شد",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    }
                                                } catch (e: Exception) {
                                                    // The failure toast appends the exception message to
                                                    // the text.
                                                    Toast.makeText(
                                                        context,
                                                        "به‌روزرسانی لیست علاقه‌مندی‌ها ناموفق بود: ${e.message}",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                } finally {
                                                    // Cleared in finally so the heart becomes tappable
                                                    // again whatever the outcome.
                                                    isWishlistUpdating = false
                                                }
                                            }
                                        },
                                    shape = CircleShape,
                                    color = Color.White,
                                    shadowElevation = 4.dp
                                ) {
                                    Box(
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The spinner replaces the heart glyph while the state is
                                        // unknown or changing, so the user never sees a stale
                                        // value being acted on.
                                        if (isWishlistLoading || isWishlistUpdating) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(19.dp),
                                                color = DetailGreen,
                                                strokeWidth = 2.dp
                                            )
                                        } else {
                                            Text(
                                                text = if (isFavorite) "♥" else "♡",
                                                color = Color(0xFFE60035),
                                                fontSize = 28.sp,
                                                lineHeight = 30.sp
                                            )
                                        }
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(14.dp))

                            LazyRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Thumbnails read pagerState.currentPage, so the green border
                                // follows swipes as well as taps.
                                itemsIndexed(images) { index, image ->
                                    val selected = pagerState.currentPage == index

                                    Box(
                                        modifier = Modifier
                                            .padding(horizontal = 4.dp)
                                            .size(66.dp)
                                            .background(Color(0xFFF5F8F6), RoundedCornerShape(10.dp))
                                            .border(
                                                width = 2.dp,
                                                color = if (selected) DetailGreen else Color(0xFFE0E6E2),
                                                shape = RoundedCornerShape(10.dp)
                                            )
                                            .clickable {
                                                galleryScope.launch {
                                                    // Tapping a thumbnail animates the pager to that
                                                    // index, and the border then moves when currentPage
                                                    // updates.
                                                    pagerState.animateScrollToPage(index)
                                                }
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        AsyncImage(
                                            model = image,
                                            contentDescription = "تصویر ${index + 1}",
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .padding(4.dp),
                                            contentScale = ContentScale.Fit
                                        )
                                    }
                                }
                            }
                        } else {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(260.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("تصویری برای این محصول ثبت نشده است")
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        Text(
                            text = detail.name,
                            color = DetailText,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // Shows the selected variation's price once a matching option is chosen,
                        // otherwise the product price.
                        Text(
                            text = "${formatDetailPrice(displayPrice)} تومان",
                            color = DetailGreen,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // The stock label and its colour both prefer the selected variation's
                        // stock and fall back to the product's own in_stock.
                        Text(
                            text = if (selectedVariation != null) {
                                if (selectedVariation.in_stock) "موجود در انبار" else "ناموجود"
                            } else {
                                if (detail.in_stock) "موجود در انبار" else "ناموجود"
                            },
                            color = if (selectedVariation?.in_stock ?: detail.in_stock) DetailGreen else Color.Red,
                            fontSize = 13.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Draws one card per attribute. Each option writes the choice of its own attribute
                // into selectedOptions.
                detail.attributes.forEach { attribute ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(
                                text = "انتخاب ${attribute.label}",
                                color = DetailText,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(12.dp))

                            attribute.options.forEach { option ->
                                val selected = selectedOptions[attribute.name] == option.value
                                // Looks up the first variation with this option in its own
                                // attribute. An option with no matching variation is shown as
                                // unavailable and has no price.
                                val matchingVariation = detail.variations.firstOrNull {
                                    it.attributes[attribute.name] == option.value
                                }

                                // Tapping an option always selects it, even an unavailable one.
                                // The bottom button then stays disabled through canAddToCart.
                                Card(
                                    onClick = { selectedOptions = selectedOptions + (attribute.name to option.value) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (selected) Color(0xFFEFF8E8) else Color.White
                                    ),
                                    border = BorderStroke(
                                        1.dp,
                                        if (selected) DetailGreen else Color(0xFFE8ECE8)
                                    )
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = option.label,
                                            color = DetailText,
                                            fontSize = 13.sp
                                        )

                                        // A missing variation and an out-of-stock variation both
                                        // produce the unavailable text. A price is shown only when
                                        // the variation exists and is in stock.
                                        Text(
                                            text = when {
                                                matchingVariation == null -> "ناموجود"
                                                !matchingVariation.in_stock -> "ناموجود"
                                                else -> "${formatDetailPrice(matchingVariation.price)} تومان"
                                            },
                                            color = if (matchingVariation?.in_stock == true) DetailGreen else DetailSecondary,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            text = "توضیحات محصول",
                            color = DetailText,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        // Converts CRLF line breaks to LF so Text does not render the stray
                        // carriage returns.
                        Text(
                            text = detail.description.replace("\r\n", "\n"),
                            color = DetailSecondary,
                            fontSize = 13.sp,
                            lineHeight = 23.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
            }
        }

        // Uses the same condition as the detail branch, so the bottom bar appears only when the
        // body is showing a product.
        if (!isLoading && errorMessage == null && detail != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 10.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 5.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Plus step with an upper limit of 99. At 99 a tap does nothing.
                        Surface(
                            modifier = Modifier
                                .size(36.dp)
                                .clickable {
                                    if (quantity < 99) quantity++
                                },
                            shape = RoundedCornerShape(9.dp),
                            color = Color(0xFFF1F4F0),
                            shadowElevation = 0.dp
                        ) {
                            Text(
                                text = "+",
                                modifier = Modifier.padding(top = 3.dp),
                                color = DetailGreen,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }

                        Text(
                            text = quantity.toString(),
                            modifier = Modifier.widthIn(min = 22.dp),
                            color = DetailText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )

                        // Minus step with a lower limit of 1, so the quantity never reaches zero.
                        Surface(
                            modifier = Modifier
                                .size(36.dp)
                                .clickable {
                                    if (quantity > 1) quantity--
                                },
                            shape = RoundedCornerShape(9.dp),
                            color = Color(0xFFF1F4F0),
                            shadowElevation = 0.dp
                        ) {
                            Text(
                                text = "-",
                                modifier = Modifier.padding(top = 3.dp),
                                color = DetailGreen,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // Enabled only when canAddToCart is true and no add is running. The onClick
                    // checks the same conditions again so that two taps landing before a
                    // recomposition cannot start two adds.
                    Button(
                        onClick = {
                            val currentProduct = product
                            if (currentProduct != null && canAddToCart && !isAddingToCart) {
                                scope.launch {
                                    isAddingToCart = true
                                    try {
                                        // Passes the product captured at tap time together with
                                        // the current variation and quantity.
                                        addProductToCart(
                                            detail = currentProduct,
                                            context = context,
                                            selectedVariation = selectedVariation,
                                            quantity = quantity
                                        )
                                    } finally {
                                        // Cleared in finally so the button re-enables even if the
                                        // call throws.
                                        isAddingToCart = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp),
                        enabled = canAddToCart && !isAddingToCart,
                        shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (canAddToCart) DetailGreen else DetailDisabled,
                            contentColor = Color.White,
                            disabledContainerColor = DetailDisabled,
                            disabledContentColor = Color.White
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        // The label is picked in priority order: the in-progress text first, then
                        // the prompt to pick an option for a variable product, then the
                        // unavailable text for an out-of-stock variation, and finally the default
                        // add label.
                        Text(
                            text = when {
                                isAddingToCart -> "در حال افزودن..."
                                isVariableProduct && selectedVariation == null -> "ابتدا رنگ یا سایز را انتخاب کنید"
                                selectedVariation != null && !selectedVariation.in_stock -> "ناموجود"
                                else -> "افزودن به سبد خرید"
                            },
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Formats a price string for display, using the fa-IR locale for digits and grouping.
 */
private fun formatDetailPrice(price: String): String {
    // Only strings that parse as a Long are formatted. For example, "12500" is grouped with fa-IR
    // digits and separators, while "12.50", an empty string or text too large for a Long is
    // returned unchanged.
    return price.toLongOrNull()?.let {
        NumberFormat.getNumberInstance(Locale("fa", "IR")).format(it)
    } ?: price
}
