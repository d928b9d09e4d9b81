/*
 * Fetches the daily discount JSON over HTTP on the IO dispatcher and parses it with Gson into a
 * DailyDiscountResponse. Callers must invoke it from a coroutine and handle the exceptions it
 * throws.
 */
package ir.prinera.app.data.remote

import com.google.gson.Gson
import ir.prinera.app.data.model.DailyDiscountResponse
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DiscountApi {

    private const val API_URL =
        "https://shop.example/wp-json/shop/v1/daily-discount"

    suspend fun getDailyDiscount(): DailyDiscountResponse =
        withContext(Dispatchers.IO) {
            val connection = URL(API_URL).openConnection() as HttpURLConnection

            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000

                val code = connection.responseCode
                // Any status outside 2xx, such as 404 or 500, throws before the body is read, so
                // callers never get a half-filled object.
                if (code !in 200..299) {
                    throw Exception("خطا در دریافت اطلاعات تخفیف")
                }

                val body = connection.inputStream.bufferedReader().use {
                    it.readText()
                }

                Gson().fromJson(
                    body,
                    DailyDiscountResponse::class.java
                )
            } finally {
                // Runs after success and after every throw, so the connection is released even
                // when the status check or parsing fails.
                connection.disconnect()
            }
        }
}
