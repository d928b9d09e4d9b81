/*
 * Calls the account's wishlist on the JSON-over-HTTP shop service with the Bearer token, in the
 * style of AccountApi: non-2xx replies throw with the status and body.
 */
package ir.prinera.app.data.remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WishlistApi {
    private const val BASE_URL = "https://store.example/wp-json/shop/v1/wishlist"

    /**
     * The list is fetched by a GET on the base path itself with no body, so no Content-Type header
     * is set and nothing is written.
     */
    suspend fun getItems(token: String): JsonObject = request("GET", "", token)

    /**
     * The body is {"product_id": productId}; add and remove differ only in the endpoint suffix
     * appended to BASE_URL.
     */
    suspend fun addItem(token: String, productId: Int): JsonObject =
        request("POST", "/add", token, JsonObject().apply { addProperty("product_id", productId) })

    suspend fun removeItem(token: String, productId: Int): JsonObject =
        request("POST", "/remove", token, JsonObject().apply { addProperty("product_id", productId) })

    /**
     * Runs on Dispatchers.IO because HttpURLConnection blocks; the finally block disconnects
     * whether the call returns or throws.
     */
    private suspend fun request(
        method: String,
        endpoint: String,
        token: String,
        body: JsonObject? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        val connection = URL("$BASE_URL$endpoint").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                // Each limit is 15000 ms, and a timeout reaches the caller as an exception from
                // the suspend call.
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                // doOutput is set before outputStream is requested; the writer is closed by use
                // before responseCode is read.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            }
            val code = connection.responseCode
            // For non-2xx codes the body comes from errorStream, which can be null; the ?. chain
            // then leaves responseText as "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The message carries both the status and the raw body, for example a 401 followed
                // by the server's JSON on the next line.
                throw Exception("خطای ارتباط با علاقه‌مندی‌ها: $code\n$responseText")
            }
            // A 2xx reply whose body is not a JSON object makes this line throw instead of
            // returning.
            JsonParser.parseString(responseText).asJsonObject
        } finally {
            connection.disconnect()
        }
    }
}
