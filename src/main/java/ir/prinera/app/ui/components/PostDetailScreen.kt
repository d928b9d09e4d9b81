/*
 * Fetches one post by id and shows its title and body as plain text in a scrolling column. State
 * and the load are both keyed on postId, so opening another post resets them and fetches again.
 * Until the fetch returns a spinner shows, and a failed fetch replaces it with an error message.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.prinera.app.data.model.WordPressPost
import ir.prinera.app.data.repository.PostsRepository
import ir.prinera.app.ui.theme.ParsBoomBackground
import ir.prinera.app.ui.theme.ParsBoomText
import ir.prinera.app.ui.theme.parsBoomGreen
import ir.prinera.app.ui.theme.parsBoomSecondaryText

@Composable
fun PostDetailScreen(postId: Int) {
    // remember(postId) drops the previous post when postId changes, so the old text is not shown
    // while the new one loads.
    var post by remember(postId) { mutableStateOf<WordPressPost?>(null) }
    var error by remember(postId) { mutableStateOf<String?>(null) }

    LaunchedEffect(postId) {
        try {
            post = PostsRepository.getPost(postId)
        } catch (e: Exception) {
            error = "دریافت متن مقاله ناموفق بود"
        }
    }

    // Copying the delegated state into a local lets the when smart-cast current to non-null in the
    // else branch, which a delegated var cannot be.
    val current = post
    Box(Modifier.fillMaxSize().background(ParsBoomBackground)) {
        when {
            // error is tested before current, because a failure leaves post null and would
            // otherwise spin forever.
            error != null -> Text(error ?: "", Modifier.align(Alignment.Center), color = parsBoomSecondaryText)
            current == null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = parsBoomGreen)
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                Text(htmlToText(current.title.rendered), color = ParsBoomText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                // The body is flattened by htmlToText, so links, images and styling in the HTML
                // are lost and only its text remains.
                Text(htmlToText(current.content.rendered), color = ParsBoomText, fontSize = 14.sp, lineHeight = 24.sp)
            }
        }
    }
}
