/*
 * Checks how NotificationPreferences and PostsRepository decide which posts are new. The decision
 * rests on a stored last-seen post id compared against post ids, and on a set of read ids kept in
 * the prinera_notifications preferences.
 */
package ir.prinera.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.prinera.app.data.local.NotificationPreferences
import ir.prinera.app.data.repository.PostsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotificationRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun lastSeenIdDecidesWhatIsNewAndAStoredZeroCountsAsInitialised() {
        assertFalse(NotificationPreferences.hasInitialPostId(context))
        // With no id stored, any post counts as new.
        assertTrue(NotificationPreferences.hasNewPosts(context, 1))
        NotificationPreferences.initializeLastSeenPostId(context, 0)
        // A stored 0 counts as set, not as missing.
        assertTrue(NotificationPreferences.hasInitialPostId(context))
        NotificationPreferences.markNotificationsAsSeen(context, 5)
        // With 5 marked as seen, post 5 is not new but post 6 is.
        assertFalse(NotificationPreferences.hasNewPosts(context, 5))
        assertTrue(NotificationPreferences.hasNewPosts(context, 6))
    }

    @Test
    fun readIdsSkipEntriesThatAreNotNumbers() {
        context.getSharedPreferences("prinera_notifications", Context.MODE_PRIVATE).edit()
            .putStringSet("read_post_ids", setOf("7", "x")).commit()
        // The stored set holds ids as strings. "x" cannot be read as a number, so it is left out
        // of the result, while 7 and the newly added 9 are kept.
        NotificationPreferences.markPostAsRead(context, 9)
        assertEquals(setOf(7, 9), NotificationPreferences.getReadPostIds(context))
    }

    @Test
    fun firstFetchMarksTodaysPostsSeenAndLaterFetchesKeepTheMark() = runBlocking {
        val posts = PostsRepository.getPosts(context)
        // The first fetch on an empty store marks the fetched posts as seen, so none is new, and
        // an empty list is not new either.
        assertFalse(PostsRepository.hasNewPosts(context, posts))
        assertFalse(PostsRepository.hasNewPosts(context, emptyList()))

        // Setting the mark back to the lowest id makes the rest new again, and a second fetch does
        // not move the mark.
        NotificationPreferences.markNotificationsAsSeen(context, posts.minOf { it.id })
        PostsRepository.getPosts(context)
        assertTrue(PostsRepository.hasNewPosts(context, posts))
        // Passing the posts in reverse order still marks all of them as seen.
        PostsRepository.markNotificationsAsSeen(context, posts.reversed())
        assertFalse(PostsRepository.hasNewPosts(context, posts))
    }
}
