/*
 * Loads the site's posts once, works out which ones the user has already opened, and lists them as
 * cards with unread ones in bold and tagged. A single LaunchedEffect fills four remembered states
 * (posts, readIds, loading, error), and the when block chooses spinner, error text, empty text or
 * the list from them. Tapping a card stores the read flag through PostsRepository, adds the id to
 * readIds so the card restyles at once, and then hands the post to onPostClick. htmlToText is also
 * used by PostDetailScreen for titles and bodies.
 */
package ir.prinera.app.ui.components

import android.text.Html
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.prinera.app.data.model.WordPressPost
import ir.prinera.app.data.repository.PostsRepository
import ir.prinera.app.ui.theme.ParsBoomBackground
import ir.prinera.app.ui.theme.ParsBoomText
import ir.prinera.app.ui.theme.parsBoomGreen
import ir.prinera.app.ui.theme.parsBoomSecondaryText

/**
 * The rendered HTML of a post as plain text.
 */
internal fun htmlToText(html: String): String =
    Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim()

@Composable
fun NotificationsScreen(onPostClick: (WordPressPost) -> Unit) {
    val context = LocalContext.current
    // posts keeps the order getPosts returns and stays empty if loading fails.
    var posts by remember { mutableStateOf(emptyList<WordPressPost>()) }
    // readIds holds only ids of loaded posts already read; any post whose id is absent is drawn as
    // unread.
    var readIds by remember { mutableStateOf(emptySet<Int>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect runs once each time the screen enters composition; remembered
    // state is lost on leaving, so coming back reloads everything.
    LaunchedEffect(Unit) {
        try {
            posts = PostsRepository.getPosts(context)
            // Read flags are looked up per post after the list arrives. If anything here throws,
            // posts may already be set, but error is checked first below, so the message shows
            // instead of the list.
            readIds = posts.filter { PostsRepository.isPostRead(context, it.id) }.map { it.id }.toSet()
        } catch (e: Exception) {
            error = "دریافت اعلان‌ها ناموفق بود"
        } finally {
            // Clearing loading in finally ends the spinner whether the load succeeded or failed.
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ParsBoomBackground)
            .padding(12.dp)
    ) {
        Text(
            text = "اعلان‌ها",
            color = ParsBoomText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 16.dp)
        )
        // Branch order matters: loading wins, then error, then emptiness, so a failed load shows
        // its message rather than the no-notifications text.
        when {
            // weight(1f) gives each non-list branch the height left under the header, so its
            // content centres in that space rather than in the whole screen.
            loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = parsBoomGreen)
            }
            error != null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(error ?: "", color = parsBoomSecondaryText)
            }
            posts.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("اعلانی وجود ندارد", color = parsBoomSecondaryText)
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by post id ties each card to its post across list changes; two posts with
                // the same id would make LazyColumn throw on the duplicate key.
                items(posts, key = { it.id }) { post ->
                    val unread = post.id !in readIds
                    // readIds is reassigned with a new set rather than mutated so the state change
                    // triggers recomposition; adding an id already present leaves the set
                    // unchanged. The flag is stored before onPostClick runs.
                    Card(
                        onClick = {
                            PostsRepository.markPostAsRead(context, post.id)
                            readIds = readIds + post.id
                            onPostClick(post)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    htmlToText(post.title.rendered),
                                    modifier = Modifier.weight(1f),
                                    color = ParsBoomText,
                                    fontSize = 14.sp,
                                    fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal
                                )
                                // The tag appears only on unread posts, alongside the bold title.
                                if (unread) Text("جدید", color = parsBoomGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(6.dp))
                            // Keeps the text before the first 'T', the date part of the timestamp;
                            // a value without 'T' is shown whole.
                            Text(post.date.substringBefore('T'), color = parsBoomSecondaryText, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
