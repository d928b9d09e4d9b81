/*
 * Wraps one cart line in a card and passes the screen's shared scope, context and loading, items,
 * total and error holders straight through to CartItemCardContent.
 */
package ir.prinera.app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * One cart line: a white rounded card, like the screen's summary card, around CartItemCardContent.
 */
@Composable
internal fun CartLineRow(
    item: CartLine,
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    items: MutableState<List<CartLine>>,
    total: MutableState<String>,
    error: MutableState<String?>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // CartItemCardContent returns content that takes the card's column scope; calling the
        // result with this places that content inside the card.
        CartItemCardContent(scope, context, item, loading, items, total, error)(this)
    }
}
