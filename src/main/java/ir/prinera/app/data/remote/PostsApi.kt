/*
 * Reads published WordPress posts over HTTP: getPosts fetches a list and getPost fetches one post
 * by id. Each call runs on the IO dispatcher with its own connection, 15-second timeouts, a 2xx
 * status check and Gson parsing. Both request the same field subset, so the WordPressPost objects
 * they return are filled only from id, date, link, title and content.
 */
package ir.prinera.app.data.remote

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ir.prinera.app.data.model.WordPressPost
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PostsApi {

    private const val BASE_URL =
        "https://shop.example/wp-json/wp/v2/posts"

    suspend fun getPosts(): List<WordPressPost> =
        withContext(Dispatchers.IO) {
            val fields = "id,date,link,title,content"
            // per_page=50 caps the result at 50 posts, and no further pages are requested.
            val url = URL(
                "$BASE_URL?per_page=50&status=publish&_fields=$fields"
            )

            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000

                val code = connection.responseCode
                if (code !in 200..299) {
                    throw Exception("خطا در دریافت نوشته‌های سایت")
                }

                val body = connection.inputStream.bufferedReader().use { it.readText() }

                // The anonymous TypeToken keeps the List element type at runtime, so Gson builds
                // WordPressPost items.
                val type = object : TypeToken<List<WordPressPost>>() {}.type
                return@withContext Gson().fromJson<List<WordPressPost>>(body, type)
            } finally {
                connection.disconnect()
            }
        }

    suspend fun getPost(postId: Int): WordPressPost =
        withContext(Dispatchers.IO) {
            val fields = "id,date,link,title,content"
            // postId goes straight into the path, and an id the server rejects gives a non-2xx
            // status and the throw below.
            val url = URL("$BASE_URL/$postId?_fields=$fields")

            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000

                val code = connection.responseCode
                if (code !in 200..299) {
                    throw Exception("خطا در دریافت متن مقاله")
                }

                val body = connection.inputStream.bufferedReader().use { it.readText() }
                return@withContext Gson().fromJson(body, WordPressPost::class.java)
            } finally {
                connection.disconnect()
            }
        }
}
