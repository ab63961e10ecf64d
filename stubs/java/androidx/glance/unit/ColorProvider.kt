// Stand-in for Jetpack Glance (not served here): a fixed colour for texts and tints.
package androidx.glance.unit

import androidx.compose.ui.graphics.Color

/**
 * A data class here; Glance's ColorProvider is an interface.
 */
data class ColorProvider(val color: Color)
