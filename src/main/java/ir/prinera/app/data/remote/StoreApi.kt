/*
 * Fetches product data from the store's REST endpoint and turns the JSON replies into model
 * objects. The three suspend functions share the same steps: build a URL from the base address,
 * open an HttpURLConnection, send a GET with fixed timeouts, reject any non-2xx status, read the
 * whole body as text, and parse it with Gson. The two list queries differ only in the query
 * parameter they add, while the detail query puts the id in the path. No state is kept between
 * calls, so they can be made in any order.
 */
package ir.prinera.app.data.remote

import com.google.gson.Gson
import ir.prinera.app.data.model.StoreProductDetail
import ir.prinera.app.data.model.StoreProductsResponse
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StoreApi {

    private const val BASE_URL =
        "https://store.example/wp-json/store/v1/products"

    suspend fun getProducts(
        category: String
    ): StoreProductsResponse {

        // Switches to the IO dispatcher so the blocking network and stream calls run off the
        // caller's thread; the value of the block becomes the function's result.
        return withContext(Dispatchers.IO) {

            // Form-encoding keeps spaces and symbols from breaking the query string, e.g. "a b&c"
            // becomes "a+b%26c".
            val encodedCategory =
                URLEncoder.encode(
                    category,
                    "UTF-8"
                )

            val url =
                URL("$BASE_URL?category=$encodedCategory")

            val connection =
                url.openConnection() as HttpURLConnection

            try {

                connection.apply {
                    requestMethod = "GET"
                    // Both timeouts are in milliseconds, so 15 seconds each; when one expires the
                    // exception reaches the caller.
                    connectTimeout = 15000
                    readTimeout = 15000
                }

                // Reading the status code is what actually sends the request.
                val responseCode =
                    connection.responseCode

                // Any status outside 200–299, such as 404 or 500, throws without reading the body.
                if (responseCode !in 200..299) {

                    throw Exception(
                        "خطا در دریافت محصولات"
                    )
                }

                // use closes the reader even if reading fails partway.
                val response =
                    connection.inputStream
                        .bufferedReader()
                        .use { it.readText() }

                // The parsed object is the block's last expression and so its return value.
                Gson().fromJson(
                    response,
                    StoreProductsResponse::class.java
                )

            } finally {

                // Runs on both success and failure, so the connection is released either way.
                connection.disconnect()
            }
        }
    }

    suspend fun searchProducts(
        search: String
    ): StoreProductsResponse {

        return withContext(Dispatchers.IO) {

            val encodedSearch =
                URLEncoder.encode(
                    search,
                    "UTF-8"
                )

            val url =
                URL("$BASE_URL?search=$encodedSearch")

            val connection =
                url.openConnection() as HttpURLConnection

            try {

                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                }

                val responseCode =
                    connection.responseCode

                if (responseCode !in 200..299) {

                    throw Exception(
                        "خطا در جستجوی محصولات"
                    )
                }

                val response =
                    connection.inputStream
                        .bufferedReader()
                        .use { it.readText() }

                Gson().fromJson(
                    response,
                    StoreProductsResponse::class.java
                )

            } finally {

                connection.disconnect()
            }
        }
    }

    suspend fun getProductDetail(
        productId: Int
    ): StoreProductDetail {

        return withContext(Dispatchers.IO) {

            // The id goes in as a path segment, so 42 gives ".../products/42"; an Int needs no
            // encoding.
            val url =
                URL("$BASE_URL/$productId")

            val connection =
                url.openConnection() as HttpURLConnection

            try {

                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                }

                val responseCode =
                    connection.responseCode

                if (responseCode !in 200..299) {

                    throw Exception(
                        "خطا در دریافت جزئیات محصول"
                    )
                }

                val response =
                    connection.inputStream
                        .bufferedReader()
                        .use { it.readText() }

                Gson().fromJson(
                    response,
                    StoreProductDetail::class.java
                )

            } finally {

                connection.disconnect()
            }
        }
    }
}
