/*
 * Wraps a store's cart and checkout REST endpoints as suspend calls that each return the parsed
 * JSON object the server sends back. Each public method builds a path, and sometimes a JSON body,
 * then hands off to request, which runs on the IO dispatcher, picks the base URL, attaches
 * headers, sends the call and parses the reply. The shared state is a cart token kept in private
 * SharedPreferences: each call sends the stored token, and each successful call stores any new
 * token the server returns. Only placeOrder also sends the signed-in account's bearer token.
 */
package ir.prinera.app.data.remote

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import ir.prinera.app.data.local.TokenManager

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CartApi {
    private const val STORE_URL = "https://store.example/wp-json/wc/store/v1"
    /**
     * request strips a leading "/cart" from the endpoint and appends the rest here, so
     * "/cart/add-item" becomes CART_URL plus "/add-item".
     */
    private const val CART_URL = "$STORE_URL/cart"
    private const val CHECKOUT_URL = "$STORE_URL/checkout"
    /**
     * Preferences file and key under which request reads the cart token before each call and
     * writes any new one after it.
     */
    private const val PREFS_NAME = "prinera_cart"
    private const val TOKEN_KEY = "cart_token"

    suspend fun getCart(context: Context): JsonObject =
        request(context, "GET", "/cart", null, includeAccountAuth = false)

    suspend fun addItem(
        context: Context,
        productId: Int,
        quantity: Int = 1,
        variation: JsonArray? = null
    ): JsonObject {
        // The variation entry is added only when one is given; otherwise the body carries just id
        // and quantity.
        val body = JsonObject().apply {
            addProperty("id", productId)
            addProperty("quantity", quantity)
            variation?.let { add("variation", it) }
        }

        return request(context, "POST", "/cart/add-item", body, includeAccountAuth = false)
    }

    suspend fun removeItem(context: Context, cartItemKey: String): JsonObject {
        // The key goes into the query string, so it is URL-encoded to keep characters such as & or
        // = from splitting the parameter.
        val encodedKey = URLEncoder.encode(cartItemKey, "UTF-8")
        return request(
            context,
            "POST",
            "/cart/remove-item?key=$encodedKey",
            null,
            includeAccountAuth = false
        )
    }

    suspend fun updateCustomer(
        context: Context,
        billingAddress: JsonObject,
        shippingAddress: JsonObject
    ): JsonObject {
        val body = JsonObject().apply {
            add("billing_address", billingAddress)
            add("shipping_address", shippingAddress)
        }

        return request(
            context,
            "POST",
            "/cart/update-customer",
            body,
            includeAccountAuth = false
        )
    }

    suspend fun selectShippingRate(
        context: Context,
        packageId: Int,
        rateId: String
    ): JsonObject {
        val encodedRateId = URLEncoder.encode(rateId, "UTF-8")

        return request(
            context,
            "POST",
            "/cart/select-shipping-rate?package_id=$packageId&rate_id=$encodedRateId",
            null,
            includeAccountAuth = false
        )
    }

    suspend fun applyCoupon(
        context: Context,
        couponCode: String
    ): JsonObject {
        // Trimming before encoding means " SAVE10 " is sent as code=SAVE10, and removeCoupon below
        // does the same so both calls send the same code.
        val encodedCode = URLEncoder.encode(couponCode.trim(), "UTF-8")

        return request(
            context,
            "POST",
            "/cart/apply-coupon?code=$encodedCode",
            null,
            includeAccountAuth = false
        )
    }

    suspend fun removeCoupon(
        context: Context,
        couponCode: String
    ): JsonObject {
        val encodedCode = URLEncoder.encode(couponCode.trim(), "UTF-8")

        return request(
            context,
            "POST",
            "/cart/remove-coupon?code=$encodedCode",
            null,
            includeAccountAuth = false
        )
    }

    suspend fun getCheckout(context: Context): JsonObject =
        request(context, "GET", "/checkout", null, includeAccountAuth = false)

    suspend fun placeOrder(
        context: Context,
        billingAddress: JsonObject,
        shippingAddress: JsonObject,
        expectedTotal: String
    ): JsonObject {
        // The payment method is fixed to "bacs", and expected_total is passed through unchanged as
        // a string.
        val body = JsonObject().apply {
            add("billing_address", billingAddress)
            add("shipping_address", shippingAddress)
            addProperty("payment_method", "bacs")
            addProperty("expected_total", expectedTotal)
        }

        // This is the only call in the object that asks request to add account authorization.
        return request(context, "POST", "/checkout", body, includeAccountAuth = true)
    }

    private suspend fun request(
        context: Context,
        method: String,
        endpoint: String,
        body: JsonObject?,
        includeAccountAuth: Boolean
    ): JsonObject = withContext(Dispatchers.IO) {
        // applicationContext is used so the preferences lookup does not depend on the caller's
        // Activity.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedToken = prefs.getString(TOKEN_KEY, null)

        // Checkout endpoints live under the checkout base, everything else under the cart base.
        val finalUrl = if (endpoint.startsWith("/checkout")) {
            // "/checkout" maps to CHECKOUT_URL with nothing appended, while
            // "/cart/remove-item?key=k" maps to CART_URL plus "/remove-item?key=k".
            CHECKOUT_URL + endpoint.removePrefix("/checkout")
        } else {
            CART_URL + endpoint.removePrefix("/cart")
        }

        val connection = URL(finalUrl).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = method
                // Connect and read each time out after 15000 ms, 15 seconds.
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")

                if (!savedToken.isNullOrBlank()) {
                    setRequestProperty("Cart-Token", savedToken)
                }

                // All three conditions must hold, and among the methods here only placeOrder meets
                // them.
                if (includeAccountAuth && method == "POST" && endpoint == "/checkout") {
                    val accountToken = TokenManager.getToken(context)
                    if (!accountToken.isNullOrBlank()) {
                        setRequestProperty("Authorization", "Bearer $accountToken")
                    }
                }

                // Every header is set before outputStream is touched, because HttpURLConnection
                // connects at that point and rejects later header changes.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                    }
                }
            }

            val responseCode = connection.responseCode
            // Status codes 200 to 299 read the normal stream; any other code reads the error
            // stream.
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            // errorStream can be null, and orEmpty turns that into an empty string.
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (responseCode !in 200..299) {
                throw Exception("خطای ارتباط با ووکامرس: $responseCode\n$responseText")
            }

            // The server may rotate the cart token; a token must exist either way.
            val newToken = connection.getHeaderField("Cart-Token")
            // A new header token is saved for later calls. When the server sends none and none was
            // stored, even a 2xx reply throws, so a first call that gets no token fails.
            if (!newToken.isNullOrBlank()) {
                prefs.edit().putString(TOKEN_KEY, newToken).apply()
            } else if (savedToken.isNullOrBlank()) {
                throw Exception("توکن سبد خرید دریافت نشد")
            }

            // A body that is not a JSON object, including an empty one, makes asJsonObject throw.
            JsonParser.parseString(responseText).asJsonObject
        } finally {
            // Runs after success or any throw, so the connection is always released.
            connection.disconnect()
        }
    }
}
