/*
 * Loads the signed-in user's saved products once and lists them as cards with image, name and
 * price in toman. The token from TokenManager gates the request, and every exception is swallowed,
 * so no token, an empty wishlist and a failed request all end in the same empty state. loading
 * chooses between spinner and content, then items chooses between the empty message and the list;
 * the cards have no click action.
 */
package ir.prinera.app.ui.components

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.prinera.app.R
import ir.prinera.app.data.local.TokenManager
import ir.prinera.app.data.model.WishlistProduct
import ir.prinera.app.data.repository.WishlistRepository
import ir.prinera.app.ui.theme.ParsBoomBackground
import ir.prinera.app.ui.theme.ParsBoomDisabled
import ir.prinera.app.ui.theme.ParsBoomText
import ir.prinera.app.ui.theme.parsBoomSecondaryText

/**
 * The signed-in user's wishlist. With no token, no items or a failed load it shows the empty state.
 */
@Composable
fun WishlistScreen() {
    val context = LocalContext.current
    // items is set at most once per composition of the screen, so a change to the wishlist
    // elsewhere shows only when this screen is composed anew.
    var items by remember { mutableStateOf(emptyList<WishlistProduct>()) }
    var loading by remember { mutableStateOf(true) }

    // Runs once per entry into composition; there is no retry, so after a failure the empty state
    // stays until the screen is opened again.
    LaunchedEffect(Unit) {
        try {
            val token = TokenManager.getToken(context)
            // isNullOrBlank treats a missing and an empty token alike, skipping the request in
            // both cases and leaving items empty.
            if (!token.isNullOrBlank()) items = WishlistRepository.getItems(token)
        } catch (_: Exception) {
        } finally {
            // loading is cleared in finally, so the spinner ends on success, on a skipped request
            // and after a swallowed exception.
            loading = false
        }
    }

    when {
        loading -> Box(Modifier.fillMaxSize().background(ParsBoomBackground), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = CartGreen)
        }
        // Empty state: icon, title and description are centred on the whole screen, with texts
        // taken from string resources.
        items.isEmpty() -> Column(
            Modifier.fillMaxSize().background(ParsBoomBackground).padding(28.dp),
            verticalArrangement  = Arrangement.Center,
            horizontalAlignment  = Alignment.CenterHorizontally
        ) {
            // A null content description makes accessibility services treat the icon as
            // decoration.
            Icon(Icons.Default.FavoriteBorder, null, tint = ParsBoomDisabled, modifier = Modifier.size(64.dp))
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.wishlist_empty), style = MaterialTheme.typography.titleMedium,
                color = ParsBoomText, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.wishlist_empty_desc), style = MaterialTheme.typography.bodyMedium,
                color = parsBoomSecondaryText, textAlign = TextAlign.Center, lineHeight = 22.sp)
        }
        else -> LazyColumn(
            Modifier.fillMaxSize().background(ParsBoomBackground).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Items are keyed by productId, so the same product listed twice would make LazyColumn
            // throw on the duplicate key.
            items(items, key = { it.productId }) { item ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // ContentScale.Fit keeps the whole image visible inside the 72 dp square,
                        // leaving margins around non-square images.
                        AsyncImage(
                            model = item.image,
                            contentDescription = item.name,
                            modifier = Modifier.size(72.dp),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(item.name, color = CartText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            // The price passes through formatCartPrice, the same formatter
                            // PaymentScreen uses for the order total.
                            Text("${formatCartPrice(item.price)} تومان", color = CartGreen, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
