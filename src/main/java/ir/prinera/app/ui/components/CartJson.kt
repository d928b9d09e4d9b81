package ir.prinera.app.ui.components

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * The member as a string; "" when the object or the member is missing or JSON null.
 */
internal fun readString(obj: JsonObject?, key: String): String {
    val value = obj?.get(key) ?: return ""
    return if (value.isJsonNull) "" else value.asString
}

internal fun readTotal(totalPrice: MutableState<String>, response: JsonObject) {
    totalPrice.value = readString(response.getAsJsonObject("totals"), "total_price")
}
