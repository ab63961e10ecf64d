// Stand-in for Jetpack Glance (not served here): GlanceModifier, images, visibility, background,
// composition locals and currentState, built on the real Compose runtime.
package androidx.glance

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.glance.action.Action
import androidx.glance.layout.ContentScale
import androidx.glance.unit.ColorProvider

/** An ordered list of modifier elements; the companion object is the empty modifier. */
open class GlanceModifier internal constructor(internal val elements: List<Any>) {
    infix fun then(other: GlanceModifier): GlanceModifier = GlanceModifier(elements + other.elements)

    companion object : GlanceModifier(emptyList())
}

internal fun GlanceModifier.add(element: Any): GlanceModifier = then(GlanceModifier(listOf(element)))

// Modifier elements. Sizes, corners and weights are kept as Unrendered and not drawn.
internal class Background(
    val color: Color?,
    val image: ImageProvider?,
    val alpha: Float,
    val colorFilter: ColorFilter?
)
internal class Clickable(val action: Action, val rippleOverride: Int)
internal class Padding(val start: Dp, val top: Dp, val end: Dp, val bottom: Dp)
internal class VisibilityModifier(val visibility: Visibility)
internal class Unrendered(val name: String, val value: Any? = null)

interface GlanceId

enum class Visibility { Visible, Invisible, Gone }

fun GlanceModifier.visibility(visibility: Visibility): GlanceModifier = add(VisibilityModifier(visibility))

fun GlanceModifier.background(color: Color): GlanceModifier = add(Background(color, null, 1f, null))

/** The image's alpha is taken and not drawn. */
fun GlanceModifier.background(
    imageProvider: ImageProvider,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null
): GlanceModifier = add(Background(null, imageProvider, alpha, colorFilter))

class ImageProvider internal constructor(internal val resId: Int, internal val bitmap: Bitmap?) {
    constructor(resId: Int) : this(resId, null)
    constructor(bitmap: Bitmap) : this(0, bitmap)
}

class ColorFilter internal constructor(internal val color: ColorProvider) {
    companion object {
        fun tint(colorProvider: ColorProvider): ColorFilter = ColorFilter(colorProvider)
    }
}

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is only set while a widget composes") }

val LocalSize = staticCompositionLocalOf<DpSize> { error("LocalSize is only set while a widget composes") }

@PublishedApi
internal val LocalState = staticCompositionLocalOf<Any?> { null }

/** The state that GlanceAppWidget.update read through its stateDefinition. */
@Suppress("UNCHECKED_CAST")
@Composable
inline fun <reified T> currentState(): T = LocalState.current as T

/** contentScale is taken and not drawn. */
@Composable
fun Image(
    provider: ImageProvider,
    contentDescription: String?,
    modifier: GlanceModifier = GlanceModifier,
    contentScale: ContentScale = ContentScale.Fit,
    colorFilter: ColorFilter? = null,
    alpha: Float = 1f
) {
    ComposeNode<EmittableImage, GlanceApplier>(::EmittableImage) {
        set(provider) { this.provider = it }
        set(contentDescription) { this.contentDescription = it }
        set(modifier) { this.modifier = it }
        set(colorFilter) { this.colorFilter = it }
        set(alpha) { this.alpha = it }
    }
}
