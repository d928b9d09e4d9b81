/*
 * Keeps post notification state in a private preferences file: the set of post IDs the user has
 * opened, and a last-seen post ID that works as a baseline. Callers can check hasInitialPostId and
 * seed the baseline once with initializeLastSeenPostId. After that, hasNewPosts compares against
 * it, and markNotificationsAsSeen overwrites it.
 */
package ir.prinera.app.data.local

import android.content.Context
import android.content.SharedPreferences

object NotificationPreferences {

    private const val PREFS_NAME = "prinera_notifications"
    private const val KEY_LAST_SEEN_POST_ID = "last_seen_post_id"
    private const val KEY_READ_POST_IDS = "read_post_ids"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Stored entries that fail toIntOrNull are dropped, so a stored "abc" never shows up in the
     * result. An absent key gives an empty set.
     */
    fun getReadPostIds(context: Context): Set<Int> {
        val preferences = getPrefs(context)

        return preferences
            .getStringSet(
                KEY_READ_POST_IDS,
                emptySet()
            )
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    fun isPostRead(
        context: Context,
        postId: Int
    ): Boolean {
        return postId in getReadPostIds(context)
    }

    fun markPostAsRead(
        context: Context,
        postId: Int
    ) {
        // The stored set is copied into a new mutable set, and a fresh string set is written back.
        // Adding an ID that is already present leaves the stored contents the same.
        val currentIds = getReadPostIds(context).toMutableSet()

        currentIds.add(postId)

        getPrefs(context)
            .edit()
            .putStringSet(
                KEY_READ_POST_IDS,
                currentIds.map { it.toString() }.toSet()
            )
            .apply()
    }

    fun hasInitialPostId(
        context: Context
    ): Boolean {
        return getPrefs(context).contains(KEY_LAST_SEEN_POST_ID)
    }

    fun initializeLastSeenPostId(
        context: Context,
        postId: Int
    ) {
        getPrefs(context)
            .edit()
            .putInt(
                KEY_LAST_SEEN_POST_ID,
                postId
            )
            .apply()
    }

    fun hasNewPosts(
        context: Context,
        latestPostId: Int
    ): Boolean {
        // With no baseline stored, the default is 0, so any positive latestPostId such as 15
        // reports new posts. With 15 stored, 15 gives false and 16 gives true.
        val lastSeenPostId = getPrefs(context).getInt(KEY_LAST_SEEN_POST_ID, 0)

        return latestPostId > lastSeenPostId
    }

    fun markNotificationsAsSeen(
        context: Context,
        latestPostId: Int
    ) {
        getPrefs(context)
            .edit()
            .putInt(
                KEY_LAST_SEEN_POST_ID,
                latestPostId
            )
            .apply()
    }
}
