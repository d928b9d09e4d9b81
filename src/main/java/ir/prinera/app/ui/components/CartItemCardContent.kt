/*
 * Renders one cart line inside a card column and lets the user delete it. The class captures a
 * coroutine scope, a context, the line and four caller-owned state holders, then forwards its
 * composable invoke to the companion's composable invoke. The companion's other invoke wraps the
 * same call in a ColumnScope lambda for callers that need a content slot. Deleting calls
 * CartApi.removeItem, rebuilds the cart list with parseCartItems and the total from the response,
 * and writes into the shared states so every screen reading them recomposes.
 */
package ir.prinera.app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.prinera.app.data.remote.CartApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the card body needs, so it can be passed around as one object and invoked later
 * with the column scope it is drawn in.
 */
internal class CartItemCardContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val item: CartLine,
    private val isLoading: MutableState<Boolean>,
    private val cartItems: MutableState<List<CartLine>>,
    private val totalPrice: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) {
    /**
     * Delegates to the companion so both entry points draw exactly the same layout.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope): Unit =
        Companion.invoke(columnScope, scope, context, item, isLoading, cartItems, totalPrice, errorMessage)


    /**
     * Both overloads take the same arguments; the lambda form just supplies its own receiver as
     * the column scope.
     */
    companion object {
        /**
         * Card content for one cart line: delete button, image and the line's details.
         */
        operator fun invoke(
            scope: CoroutineScope,
            context: Context,
            item: CartLine,
            isLoading: MutableState<Boolean>,
            cartItems: MutableState<List<CartLine>>,
            totalPrice: MutableState<String>,
            errorMessage: MutableState<String?>,
        ): @Composable ColumnScope.() -> Unit = { invoke(this, scope, context, item, isLoading, cartItems, totalPrice, errorMessage) }


        // Lays out a single row holding three parts: delete button, 88dp image and a details
        // column.
        @Composable
        operator fun invoke(
            columnScope: ColumnScope,
            scope: CoroutineScope,
            context: Context,
            item: CartLine,
            isLoading: MutableState<Boolean>,
            cartItems: MutableState<List<CartLine>>,
            totalPrice: MutableState<String>,
            errorMessage: MutableState<String?>,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = {
                        // Remove the line on the server and refresh the cart from the response
                        scope.launch {
                            // If removeItem throws, none of the states is assigned before the
                            // catch, so the list keeps its old lines.
                            try {
                                // Set inside the try so the finally clears it on both success and
                                // failure.
                                isLoading.value = true
                                val response = CartApi.removeItem(context, item.key)
                                // The whole list is replaced from the server's reply rather than
                                // dropping this line locally, so quantities and other lines stay
                                // in step with the server.
                                cartItems.value = parseCartItems(response)
                                // Reads totals.total_items; a missing totals object or key gives
                                // "0".
                                totalPrice.value =
                                    response.getAsJsonObject("totals")?.get("total_items")?.asString ?: "0"
                            } catch (e: Exception) {
                                // Only a message is recorded; the exception itself is discarded.
                                errorMessage.value = "حذف محصول ناموفق بود"
                            } finally {
                                isLoading.value = false
                            }
                        }
                    },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "حذف",
                        tint = CartSecondary,
                        modifier = Modifier.size(18.dp)
                    )
                }

                // Fit keeps the whole product image visible inside the rounded 88dp box.
                AsyncImage(
                    model = item.image,
                    contentDescription = item.name,
                    modifier = Modifier
                        .size(88.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Fit
                )

                Spacer(modifier = Modifier.width(12.dp))

                // weight comes from the enclosing Row's scope, so the details take the width left
                // after the 36dp button, 88dp image and 12dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        item.name,
                        color = CartText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The spacer sits inside this check, so a line with no attributes gets no
                    // extra gap under its name.
                    if (item.attributes.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        // Each attribute string is drawn on its own line.
                        item.attributes.forEach { attr ->
                            Text(attr, color = CartSecondary, fontSize = 11.sp)
                        }
                    }
                    // Together with the next spacer this gives a 16dp gap before the quantity.
                    Spacer(modifier = Modifier.height(8.dp))
                    Spacer(modifier = Modifier.height(8.dp))


                    Text(
                        text = "تعداد: ${item.quantity}",
                        color = CartSecondary,
                        fontSize = 11.sp
                    )

                    Spacer(modifier = Modifier.height(7.dp))

                    // The line total, formatted by formatCartPrice, with the currency word
                    // appended after a space.
                    Text(
                        formatCartPrice(item.totalPrice) + " تومان",
                        color = CartGreen,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
