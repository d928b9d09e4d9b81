/*
 * Shows a fixed row of four round category shortcuts, each an image above a one-line title. The
 * composable walks the private list in order, giving each entry an equal-width column. Tapping a
 * column navigates to the category selection route built from that entry's id.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import coil.compose.AsyncImage

import ir.prinera.app.navigation.Screen
import ir.prinera.app.ui.theme.ParsBoomText
import ir.prinera.app.ui.theme.ParsBoomWhite

/**
 * Each entry supplies a title, an image URL and a category id, read below as title, imageUrl and
 * categoryId. The ids mix numeric strings with a word, and all are passed to the route unchanged.
 */
private val homeCategories = listOf(
    HomeCategory("بوم", "https://store.example/wp-content/uploads/2026/11/boom.jpg", "293"),
    HomeCategory("سه\u200cپایه", "https://store.example/wp-content/uploads/2026/11/sepayeicon.jpg", "187"),
    HomeCategory("لوازم نقاشی", "https://store.example/wp-content/uploads/2026/11/lavazem.jpg", "405"),
    HomeCategory("پارچه", "https://store.example/wp-content/uploads/2026/11/parche.jpg", "fabric"),
)

/**
 * Row of round category icons; tapping one opens that category's selection screen.
 */
@Composable
fun HomeCategoryShortcuts(navController: NavController) {
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // List order sets the on-screen order of the columns.
        homeCategories.forEach { cat ->
            Column(
                modifier =
                Modifier
                    .weight(1f)
                    .clickable {
                        // The whole column is the tap target, so tapping the image or the title
                        // navigates the same way.
                        navController.navigate(Screen.CategorySelection.createRoute(cat.categoryId))
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The image is cropped to fill a 68 dp circle. The white background shows inside
                // the circle while nothing is drawn, for example during loading. The title doubles
                // as the accessibility description.
                AsyncImage(
                    model = cat.imageUrl,
                    contentDescription = cat.title,
                    modifier =
                    Modifier
                        .size(68.dp)
                        .clip(CircleShape)
                        .background(ParsBoomWhite),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // maxLines = 1 keeps a long title to one line instead of wrapping under the image.
                Text(
                    text = cat.title,
                    color = ParsBoomText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}
