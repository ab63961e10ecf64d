// Stand-in for Jetpack Glance (not served here): Text and its TextStyle, FontWeight and TextAlign.
package androidx.glance.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.glance.EmittableText
import androidx.glance.GlanceApplier
import androidx.glance.GlanceModifier
import androidx.glance.unit.ColorProvider

enum class FontWeight { Normal, Medium, Bold }

/**
 * Only Start and Center; Glance also has Left, Right and End.
 */
enum class TextAlign { Start, Center }

data class TextStyle(
    val color: ColorProvider = ColorProvider(Color.Black),
    val fontSize: TextUnit? = null,
    val fontWeight: FontWeight? = null,
    val textAlign: TextAlign? = null
)

@Composable
fun Text(
    text: String,
    modifier: GlanceModifier = GlanceModifier,
    style: TextStyle? = null,
    maxLines: Int = Int.MAX_VALUE
) {
    ComposeNode<EmittableText, GlanceApplier>(::EmittableText) {
        set(text) { this.text = it }
        set(modifier) { this.modifier = it }
        set(style) { this.style = it }
        set(maxLines) { this.maxLines = it }
    }
}
