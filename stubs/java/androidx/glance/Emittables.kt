// Stand-in for Jetpack Glance (not served here): the plain node tree that composition builds and
// its Compose Applier.
package androidx.glance

import android.widget.RemoteViews
import androidx.compose.runtime.AbstractApplier
import androidx.glance.text.TextStyle

internal abstract class Emittable {
    var modifier: GlanceModifier = GlanceModifier
}

internal abstract class EmittableContainer : Emittable() {
    val children = mutableListOf<Emittable>()
}

// Alignments are taken by Box, Row and Column and not kept.
internal class EmittableBox : EmittableContainer()

internal class EmittableRow : EmittableContainer()

internal class EmittableColumn : EmittableContainer()

internal class EmittableText : Emittable() {
    var text = ""
    var style: TextStyle? = null
    var maxLines = Int.MAX_VALUE
}

internal class EmittableImage : Emittable() {
    var provider = ImageProvider(0)
    var contentDescription: String? = null
    var colorFilter: ColorFilter? = null
    var alpha = 1f
}

internal class EmittableAndroidRemoteViews : Emittable() {
    var remoteViews: RemoteViews? = null
}

internal class GlanceApplier(root: EmittableContainer) : AbstractApplier<Emittable>(root) {
    private val children get() = (current as EmittableContainer).children

    /**
     * Unlike Glance's applier, this checks no nesting-depth limit, so a tree deeper than Glance
     * allows is kept here instead of throwing.
     */
    override fun insertTopDown(index: Int, instance: Emittable) = children.add(index, instance)

    override fun insertBottomUp(index: Int, instance: Emittable) {}

    override fun remove(index: Int, count: Int) = children.remove(index, count)

    override fun move(from: Int, to: Int, count: Int) = children.move(from, to, count)

    override fun onClear() = (root as EmittableContainer).children.clear()
}
