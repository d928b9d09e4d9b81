/*
 * Shows a card for one daily discounted product. On first composition it fetches the offer from
 * DiscountApi and keeps it in remembered state. It then renders a loading, error, empty or product
 * layout from that state. Once a product with a sale end is known, a second effect runs a seconds
 * countdown, which the product layout splits into days and a clock. Prices arrive as strings: they
 * are parsed for the discount percentage, reformatted for display, and tapping the product panel
 * navigates to its detail screen.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import coil.compose.AsyncImage

import ir.prinera.app.data.model.DailyDiscountProduct
import ir.prinera.app.data.remote.DiscountApi
import ir.prinera.app.navigation.Screen
import ir.prinera.app.ui.theme.ParsBoomText
import ir.prinera.app.ui.theme.parsBoomSecondaryText

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Used for both the card background and the sale price text, so the price shows in the card's
 * colour on the white product panel.
 */
private val DiscountGreen = Color(0xFF65C817)

@Composable
fun DailyDiscountCard(navController: NavController) {
    // These four state values drive the when branch below, and each change recomposes the card.
    var product by remember { mutableStateOf<DailyDiscountProduct?>(null) }
    var remainingSeconds by remember { mutableLongStateOf(0L) }
    var isLoading by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }

    // Keyed on Unit, so the request runs once while the card stays in composition. The finally
    // block clears isLoading whether the call succeeded, returned success false, or threw.
    LaunchedEffect(Unit) {
        try {
            val response = DiscountApi.getDailyDiscount()

            // An unsuccessful response is not treated as an error: it leaves product null, which
            // selects the empty message.
            product = if (response.success) response.product else null
            hasError = false
        } catch (_: Exception) {
            hasError = true
        } finally {
            isLoading = false
        }
    }

    // Counts down once per second until the sale end time is reached.
    LaunchedEffect(product?.saleEnd) {
        // saleEnd is compared with seconds since the epoch, so it must be an epoch time in
        // seconds. A null product or end time leaves remainingSeconds at 0, and keying on saleEnd
        // restarts the loop when a different end time arrives.
        val end = product?.saleEnd ?: return@LaunchedEffect

        while (true) {
            val now = System.currentTimeMillis() / 1000L
            // A sale that has already ended clamps to 0, which breaks the loop and selects the
            // ended text.
            remainingSeconds = (end - now).coerceAtLeast(0L)

            if (remainingSeconds == 0L) break

            delay(1000)
        }
    }

    // The outer padding sits outside the clip and gives a margin around the green card, while the
    // last padding insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(DiscountGreen)
            .padding(14.dp),
    ) {
        // Branch order matters: loading wins over error, and the null check comes after both, so a
        // failed request never shows the empty message.
        when {
            isLoading -> {
                Text(
                    text = "در حال دریافت تخفیف امروز...",
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }

            hasError -> {
                Text(
                    text = "دریافت اطلاعات تخفیف با مشکل مواجه شد",
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }

            product == null -> {
                Text(
                    text = "در حال حاضر تخفیف فعالی وجود ندارد",
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }

            else -> {
                // The product == null branch above already excluded null for this recomposition.
                // The local val gives the click lambda below a non-null value to capture.
                val currentProduct = product!!

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both columns take weight 1f, so the text column and the product panel split
                    // the width left over after the spacer equally.
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "تخفیف امروز",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        Text(
                            text = "زمان باقی\u200cمانده",
                            color = Color.White,
                            fontSize = 12.sp,
                        )

                        Spacer(modifier = Modifier.height(6.dp))

                        // Example: 90061 seconds gives 1 day, then 3661 / 3600 = 1 hour, 61 / 60 =
                        // 1 minute and 1 second, shown as the day count followed by 01:01:01.
                        val days = remainingSeconds / 86400
                        val hours = (remainingSeconds % 86400) / 3600
                        val minutes = (remainingSeconds % 3600) / 60
                        val seconds = remainingSeconds % 60

                        // The day count appears only when at least one full day remains. Otherwise
                        // only a zero-padded hours, minutes and seconds clock is shown.
                        val timeText = if (days > 0) {
                            "%d روز %02d:%02d:%02d".format(days, hours, minutes, seconds)
                        } else {
                            "%02d:%02d:%02d".format(hours, minutes, seconds)
                        }

                        Text(
                            text = if (remainingSeconds > 0) timeText else "تخفیف به پایان رسیده",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        val regularPrice = currentProduct.regularPrice.toDoubleOrNull()
                        val salePrice = currentProduct.salePrice.toDoubleOrNull()

                        // If either price string fails to parse, the percentage line is omitted.
                        // It is also omitted when the regular price is not positive, which would
                        // otherwise divide by zero.
                        if (regularPrice != null && salePrice != null && regularPrice > 0) {
                            // The result is truncated, not rounded: a regular price of 200000 and
                            // a sale price of 149999 give 25.0005, which is shown as 25.
                            val discountPercent = ((regularPrice - salePrice) / regularPrice * 100).toInt()

                            Text(
                                text = "$discountPercent٪ تخفیف",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // clickable comes before the inner padding, so taps on the padded margin of
                    // the white panel also open the product.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .clickable {
                                navController.navigate(Screen.ProductDetail.createRoute(currentProduct.id))
                            }
                            .padding(9.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The fixed 105.dp height with Fit scales the whole image into the box
                        // without cropping it.
                        AsyncImage(
                            model = currentProduct.image,
                            contentDescription = currentProduct.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(105.dp),
                            contentScale = ContentScale.Fit,
                        )

                        Spacer(modifier = Modifier.height(7.dp))

                        Text(
                            text = currentProduct.name,
                            color = ParsBoomText,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )

                        Spacer(modifier = Modifier.height(7.dp))

                        // The regular price is struck through to mark it as the old price next to
                        // the sale price below.
                        Text(
                            text = "${formatDiscountPrice(currentProduct.regularPrice)} تومان",
                            color = parsBoomSecondaryText,
                            fontSize = 10.sp,
                            textDecoration = TextDecoration.LineThrough,
                        )

                        Text(
                            text = "${formatDiscountPrice(currentProduct.salePrice)} تومان",
                            color = DiscountGreen,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Only whole numbers that fit in a Long are reformatted, using the fa-IR locale's grouping and
 * digits. A decimal such as 1500.5 is returned unchanged, even though the percentage above still
 * parses it as a Double.
 */
private fun formatDiscountPrice(price: String): String {
    val number = price.toLongOrNull() ?: return price
    return NumberFormat
        .getNumberInstance(Locale("fa", "IR"))
        .format(number)
}
