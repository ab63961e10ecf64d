/*
 * Keeps fixed Glance composable lambdas for the single-event widget as shared instances: a
 * full-size customize background, cropped to fill, with the app icon after it, and four lambdas
 * that draw nothing.
 */
package com.meldaro.erby.widgets.single_event

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import com.meldaro.erby.R

object ComposableSingletonsSingleEventWidget {
    /**
     * ContentScale.Crop scales the drawable to cover the whole area and clips any overflow, so the
     * background leaves no empty bands.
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

    // Draws nothing.
    internal val fourthEmptyContent: @Composable () -> Unit = {
    }

    // Draws nothing.
    internal val thirdEmptyContent: @Composable () -> Unit = {
    }

    // Draws nothing.
    internal val secondEmptyContent: @Composable () -> Unit = {
    }

    // Draws nothing.
    internal val firstEmptyContent: @Composable () -> Unit = {
    }
}
