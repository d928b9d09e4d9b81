/*
 * Fetches WordPress posts and tracks notification and read state through NotificationPreferences.
 * Notification state is keyed by the highest post id in a list: the first non-empty fetch stores a
 * baseline, hasNewPosts compares a later maximum against it, and markNotificationsAsSeen records
 * the current maximum.
 */
package ir.prinera.app.data.repository

import android.content.Context

import ir.prinera.app.data.local.NotificationPreferences
import ir.prinera.app.data.model.WordPressPost
import ir.prinera.app.data.remote.PostsApi

object PostsRepository {

    suspend fun getPosts(context: Context): List<WordPressPost> {
        val posts = PostsApi.getPosts()

        // اگر این اولین بار app است، تمام پست‌های فعلی را خوانده شود
        if (posts.isNotEmpty()) {
            // For ids [12, 40, 7] this gives 40.
            val currentMaxId = posts.maxOf { it.id }
            // Set only once, so later fetches never move the baseline.
            if (!NotificationPreferences.hasInitialPostId(context)) {
                NotificationPreferences.initializeLastSeenPostId(context, currentMaxId)
            }
        }

        return posts
    }

    fun hasNewPosts(context: Context, posts: List<WordPressPost>): Boolean {
        // An empty list returns early, which also keeps maxOf from throwing on it.
        if (posts.isEmpty()) return false
        val currentMaxId = posts.maxOf { it.id }
        return NotificationPreferences.hasNewPosts(context, currentMaxId)
    }

    fun markNotificationsAsSeen(context: Context, posts: List<WordPressPost>) {
        // Nothing to record for an empty list.
        if (posts.isEmpty()) return
        val currentMaxId = posts.maxOf { it.id }
        NotificationPreferences.markNotificationsAsSeen(context, currentMaxId)
    }

    /**
     * بررسی کنیم که آیا پست توسط کاربر خوانده شده یا نه
     */
    fun isPostRead(context: Context, postId: Int): Boolean {
        return NotificationPreferences.isPostRead(context, postId)
    }

    /**
     * علامت‌گذاری پست به‌عنوان خوانده شده
     */
    fun markPostAsRead(context: Context, postId: Int) {
        NotificationPreferences.markPostAsRead(context, postId)
    }

    /**
     * Does not touch any stored notification state.
     */
    suspend fun getPost(postId: Int): WordPressPost {
        return PostsApi.getPost(postId)
    }
}
