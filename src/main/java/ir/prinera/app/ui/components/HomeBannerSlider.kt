/*
 * Shows the bundled banner images as a swipeable pager on Home, with each page holding one
 * full-width image cropped to 140 dp.
 */
package ir.prinera.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ir.prinera.app.R

/**
 * The pager's page count comes from this list, so adding a drawable here adds a page.
 */
private val banners = listOf(R.drawable.banner_1, R.drawable.banner_2)

@Composable
fun HomeBannerSlider() {
    val pagerState = rememberPagerState(pageCount = { banners.size })
    // Each page's description uses a 1-based number, so page 0 is announced as banner 1.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) { page ->
        Image(
            painter = painterResource(banners[page]),
            contentDescription = "بنر ${page + 1}",
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop
        )
    }
}
