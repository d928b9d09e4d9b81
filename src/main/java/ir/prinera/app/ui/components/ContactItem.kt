package ir.prinera.app.ui.components

import androidx.annotation.DrawableRes

/**
 * One row of ContactUsSection; its button opens link.
 */
data class ContactItem(
    @DrawableRes val icon: Int,
    val title: String,
    val description: String,
    val buttonText: String,
    val link: String,
    val isSms: Boolean = false
)
