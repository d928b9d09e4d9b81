/*
 * Holds the rendered field of a post's content JSON object.
 */
package ir.prinera.app.data.model

import com.google.gson.annotations.SerializedName

data class PostContent(
    @SerializedName("rendered")
    val rendered: String
)
