package ir.prinera.app.data.model

/**
 * The five fields PostsApi asks for with _fields.
 */
data class WordPressPost(
    val id: Int,
    val date: String,
    val link: String,
    val title: PostTitle,
    val content: PostContent
)
