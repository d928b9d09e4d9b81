/*
 * Calls a JSON-over-HTTP account service for challenges, registration, login, profile, password
 * reset, logout and orders, all through one private request helper. Register and login store the
 * returned token through TokenManager when the reply's success is true, and logout clears it the
 * same way. The other authenticated calls take the token as a parameter and send it as a Bearer
 * header. All network work runs on Dispatchers.IO inside request.
 */
package ir.prinera.app.data.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ir.prinera.app.data.local.TokenManager
import ir.prinera.app.data.model.OrdersResponse
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AccountApi {
    private const val BASE_URL = "https://store.example/wp-json/shop/v1/auth"

    suspend fun getChallenge(): JsonObject = request("GET", "/challenge")

    suspend fun register(context: Context, email: String, password: String, challengeId: String, answer: String): JsonObject {
        val body = JsonObject().apply {
            addProperty("email", email)
            addProperty("password", password)
            addProperty("challenge_id", challengeId)
            addProperty("answer", answer)
        }
        val response = request("POST", "/register", body)
        // The token is stored before the response is returned, so callers that read TokenManager
        // afterwards see it.
        saveTokenIfSuccessful(context, response)
        return response
    }

    suspend fun login(context: Context, email: String, password: String): JsonObject {
        val body = JsonObject().apply {
            addProperty("email", email)
            addProperty("password", password)
        }
        val response = request("POST", "/login", body)
        saveTokenIfSuccessful(context, response)
        return response
    }

    suspend fun getMe(token: String): JsonObject = request("GET", "/me", token = token)

    suspend fun getProfile(token: String): JsonObject = request("GET", "/profile", token = token)

    suspend fun updateProfile(token: String, firstName: String, lastName: String, phone: String): JsonObject {
        val body = JsonObject().apply {
            addProperty("first_name", firstName)
            addProperty("last_name", lastName)
            addProperty("phone", phone)
        }
        return request("POST", "/profile", body, token)
    }

    suspend fun forgotPassword(email: String): JsonObject {
        val body = JsonObject().apply { addProperty("email", email) }
        return request("POST", "/forgot-password", body)
    }

    suspend fun logout(context: Context, token: String): JsonObject {
        val response = request("POST", "/logout", token = token)
        // The token is cleared only when success is true; if it is false or absent, the stored
        // token stays.
        if (response.get("success")?.asBoolean == true) {
            TokenManager.clearToken(context)
        }
        return response
    }

    suspend fun getOrders(token: String): OrdersResponse {
        val response = request("GET", "/orders", token = token)
        // Gson maps the already parsed object onto OrdersResponse, so its field names must match
        // the server's keys.
        return Gson().fromJson(response, OrdersResponse::class.java)
    }

    /**
     * The token is saved only if success is true and the token is present, not JSON null and not
     * blank.
     */
    private fun saveTokenIfSuccessful(context: Context, response: JsonObject) {
        if (response.get("success")?.asBoolean == true) {
            val token = response.get("token")?.takeIf { !it.isJsonNull }?.asString
            if (!token.isNullOrBlank()) {
                TokenManager.saveToken(context.applicationContext, token)
            }
        }
    }

    private suspend fun request(
        method: String,
        endpoint: String,
        body: JsonObject? = null,
        token: String? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        val connection = URL("$BASE_URL$endpoint").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                if (!token.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                // doOutput is set for every POST, including logout, which passes no body.
                if (method == "POST") {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }
            }
            if (method == "POST" && body != null) {
                connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            }
            val code = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null; the null-safe chain
            // below turns that into empty text.
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // For example, a 401 throws an Exception whose message holds 401 and the body, so
            // callers never receive a JsonObject for HTTP errors.
            if (code !in 200..299) {
                throw Exception("خطای ارتباط با حساب کاربری: $code\n$responseText")
            }
            // A 2xx reply that is empty or not a JSON object makes this parse throw.
            JsonParser.parseString(responseText).asJsonObject
        } finally {
            // Runs whether the request succeeded or threw, so the connection is always released.
            connection.disconnect()
        }
    }
}
