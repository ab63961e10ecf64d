/*
 * Keeps fixed Glance composable lambdas for the feeding widget as shared instances: a full-size
 * cropped customize background followed by the app icon, a 16 dp indicate_last image, and two
 * lambdas that draw nothing.
 */
package com.meldaro.erby.widgets.feeding

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import com.meldaro.erby.R

object ComposableSingletonsFeedingWidget {
    /**
     * The background image has a null content description, so accessibility services skip it and
     * announce only the icon, labeled "App icon".
     */
    internal val customizeBackgroundWithIcon: @Composable () -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.widget_customize_background),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Image(
            provider = ImageProvider(R.drawable.app_icon),
            contentDescription = "App icon",
        )
    }

    /**
     * With no content description, accessibility services skip this indicator, and its size stays
     * fixed at 16 dp.
     */
    internal val lastIndicator: @Composable () -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.indicate_last),
            contentDescription = null,
            modifier = GlanceModifier.size(16.dp),
        )
    }

    // Draws nothing.
    internal val firstEmptyContent: @Composable () -> Unit = {
    }

    // Draws nothing.
    internal val secondEmptyContent: @Composable () -> Unit = {
    }
}
