/*
 * Renders a white rounded card that lists contact channels, each with an icon, a title, a
 * description and a small button that opens the channel's link through an ACTION_VIEW intent.
 * Below the list sits a remote seal image, loaded with Coil, that opens a web page when tapped.
 * The contact list is rebuilt on every recomposition, while the image request is remembered per
 * Context. An optional BringIntoViewRequester lets a caller scroll the card into view.
 */
package ir.prinera.app.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.prinera.app.R

/**
 * These colours are shared by the whole card: green button text on a light green chip, dark
 * titles, grey descriptions and pale dividers.
 */
private val ContactGreen = Color(0xFF65C817)
private val ContactLightGreen = Color(0xFFF0F9E9)
private val ContactText = Color(0xFF202520)
private val ContactSecondary = Color(0xFF929A92)
private val ContactDivider = Color(0xFFE8ECE8)

/**
 * When bringIntoViewRequester is null, the card's modifier chain is left exactly as it would be
 * without the parameter.
 */
@Composable
fun ContactUsSection(
    bringIntoViewRequester: BringIntoViewRequester? = null
) {
    val context = LocalContext.current

    // The request is keyed on context, so it is built once per Context rather than on each
    // recomposition. A new Context, such as a recreated activity, builds a fresh one. The Referer
    // header goes out with the image fetch, and crossfade fades the image in once it has loaded.
    val enamadImageRequest = remember(context) {
        ImageRequest.Builder(context)
            .data("https://trustseal.enamad.ir/logo.aspx?id=ENAMAD_ID&Code=ENAMAD_CODE")
            .addHeader("Referer", "https://shop.example/")
            .crossfade(true)
            .build()
    }

    // List order is display order, and the divider check below relies on this list's lastIndex.
    // Each link is parsed only when its button is tapped. The "sms:" scheme is handled by a
    // messaging app, and the https links go to whatever app or browser claims them.
    val contacts = listOf(
        ContactItem(
            icon = R.drawable.ic_message,
            title = "ارتباط پیامکی",
            description = "پاسخگویی از طریق پیامک",
            buttonText = "پیامک",
            link = "sms:09000000000",
            isSms = true
        ),
        ContactItem(
            icon = R.drawable.ic_rubika,
            title = "روبیکا",
            description = "ارتباط در چت روبیکا",
            buttonText = "چت",
            link = "https://rubika.ir/sample_chat"
        ),
        ContactItem(
            icon = R.drawable.ic_bale,
            title = "بله",
            description = "ارتباط در چت بله",
            buttonText = "چت",
            link = "https://ble.ir/sample_user"
        ),
        ContactItem(
            icon = R.drawable.ic_eitaa,
            title = "ایتا",
            description = "ارتباط در چت ایتا",
            buttonText = "چت",
            link = "https://eitaa.com/sample_store"
        ),
        ContactItem(
            icon = R.drawable.ic_hand,
            title = "غرفه باسلام",
            description = "مشاهده غرفه ما در باسلام",
            buttonText = "وبسایت",
            link = "https://basalam.com/sample_booth"
        )
    )

    // Modifier order matters here. The first padding comes before clip and background, so it acts
    // as an outer margin. The second padding is inside the white area. Because the requester is
    // attached first, the bounds it brings into view include that margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (bringIntoViewRequester != null) {
                    Modifier.bringIntoViewRequester(bringIntoViewRequester)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // Every row has a fixed height of 76dp, so a long description is clipped or squeezed
        // rather than making the row taller.
        contacts.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With weight(1f), the icon and text take all the width the button leaves over.
                // The button therefore always keeps its natural size at the row's end.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title doubles as the icon's content description, so screen readers
                    // announce the channel name.
                    Image(
                        painter = painterResource(item.icon),
                        contentDescription = item.title,
                        modifier = Modifier.size(34.dp)
                    )

                    Spacer(Modifier.width(10.dp))

                    Column {
                        Text(
                            text = item.title,
                            color = ContactText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(Modifier.height(5.dp))

                        Text(
                            text = item.description,
                            color = ContactSecondary,
                            fontSize = 10.sp
                        )
                    }
                }

                // Clip comes before background and clickable, so both the fill and the press
                // ripple follow the rounded corners. The padding after clickable lies inside the
                // touch target, which makes the whole chip tappable.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(ContactLightGreen)
                        .clickable {
                            val intent = if (item.isSms) {
                                Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                            } else {
                                Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                            }
                            // A device with no app for the link, such as a tablet with no
                            // messaging app, gets a toast instead of a crash.
                            try {
                                context.startActivity(intent)
                            } catch (_: ActivityNotFoundException) {
                                Toast.makeText(context, "برنامه‌ای برای باز کردن این پیوند پیدا نشد", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = item.buttonText,
                        color = ContactGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Dividers go only between rows. With five items lastIndex is 4, so dividers follow
            // indices 0 to 3, giving four dividers and none under the last row.
            if (index < contacts.lastIndex) {
                HorizontalDivider(
                    color = ContactDivider,
                    thickness = 0.7.dp
                )
            }
        }

        // The top and bottom padding set the seal apart from the last contact row and from the
        // card's bottom edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 0.dp,
                    top = 12.dp,
                    end = 0.dp,
                    bottom = 8.dp
                ),
            contentAlignment = Alignment.Center
        ) {
            // The image is drawn at a fixed 65 by 65dp from the remembered request, so
            // recomposition does not start a new load with a new request object.
            AsyncImage(
                model = enamadImageRequest,
                contentDescription = "نماد اعتماد الکترونیکی",
                modifier = Modifier
                    .size(65.dp, 65.dp)
                    .clickable {
                        // Tapping the seal opens its web page in whatever app handles https links.
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://trustseal.enamad.ir/?id=ENAMAD_ID&Code=ENAMAD_CODE")
                        )
                        context.startActivity(intent)
                    }
            )
        }
    }
}
