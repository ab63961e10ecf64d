package com.meldaro.erby.widgets.feeding

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import com.meldaro.erby.R
import h6.d0_2
import h6.m_2

/**
 * Each lambda is built once, when the object initializes, so every composition reuses the same
 * instance.
 */
object ComposableSingletonsFeedingWidget {
    /**
     * Only the app icon gets a content description, so accessibility services skip the background
     * image.
     */
    internal val customizeBackgroundWithIcon: @Composable () -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.widget_customize_background),
            contentDescription = null,
            modifier = d0_2.b(GlanceModifier),
            contentScale = m_2.b.a(),
        )
        Image(
            provider = ImageProvider(R.drawable.app_icon),
            contentDescription = "App icon",
        )
    }

    internal val lastIndicator: @Composable () -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.indicate_last),
            contentDescription = null,
            modifier = d0_2.e(GlanceModifier, 16.dp),
        )
    }

    // Draws nothing.
    internal val firstEmptyContent: @Composable () -> Unit = {
    }

    // Draws nothing.
    internal val secondEmptyContent: @Composable () -> Unit = {
    }
}
