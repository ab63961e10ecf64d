// Stand-in for Jetpack Glance (not served here): Box, Row, Column, Alignment, ContentScale and the
// size/padding modifiers. Only padding is drawn; sizes, alignments and weights are taken and kept.
package androidx.glance.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.EmittableBox
import androidx.glance.EmittableColumn
import androidx.glance.EmittableRow
import androidx.glance.GlanceApplier
import androidx.glance.GlanceModifier
import androidx.glance.Padding
import androidx.glance.Unrendered
import androidx.glance.add

class Alignment(val horizontal: Horizontal, val vertical: Vertical) {
    enum class Horizontal { Start, CenterHorizontally, End }

    enum class Vertical { Top, CenterVertically, Bottom }

    companion object {
        val TopStart = Alignment(Horizontal.Start, Vertical.Top)
        val TopCenter = Alignment(Horizontal.CenterHorizontally, Vertical.Top)
        val TopEnd = Alignment(Horizontal.End, Vertical.Top)
        val CenterStart = Alignment(Horizontal.Start, Vertical.CenterVertically)
        val Center = Alignment(Horizontal.CenterHorizontally, Vertical.CenterVertically)
        val BottomCenter = Alignment(Horizontal.CenterHorizontally, Vertical.Bottom)
        val Start = Horizontal.Start
        val CenterHorizontally = Horizontal.CenterHorizontally
        val Top = Vertical.Top
        val CenterVertically = Vertical.CenterVertically
    }
}

enum class ContentScale { Crop, Fit, FillBounds }

interface RowScope {
    /**
     * Only a marker here; in Glance the child shares leftover space by weight.
     */
    fun GlanceModifier.defaultWeight(): GlanceModifier = add(Unrendered("defaultWeight"))
}

interface ColumnScope {
    fun GlanceModifier.defaultWeight(): GlanceModifier = add(Unrendered("defaultWeight"))
}

private object RowScopeImpl : RowScope

private object ColumnScopeImpl : ColumnScope

@Composable
fun Box(
    modifier: GlanceModifier = GlanceModifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit
) {
    // contentAlignment never reaches the node, unlike Glance's Box, which places its children by
    // it.
    ComposeNode<EmittableBox, GlanceApplier>(::EmittableBox, {
        set(modifier) { this.modifier = it }
    }, content)
}

@Composable
fun Row(
    modifier: GlanceModifier = GlanceModifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit
) {
    // Neither alignment reaches the node; Glance's Row uses both to place its children.
    ComposeNode<EmittableRow, GlanceApplier>(::EmittableRow, {
        set(modifier) { this.modifier = it }
    }) { RowScopeImpl.content() }
}

@Composable
fun Column(
    modifier: GlanceModifier = GlanceModifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit
) {
    // Both alignments are dropped here too, while Glance's Column applies them.
    ComposeNode<EmittableColumn, GlanceApplier>(::EmittableColumn, {
        set(modifier) { this.modifier = it }
    }) { ColumnScopeImpl.content() }
}

fun GlanceModifier.padding(all: Dp): GlanceModifier = padding(all, all, all, all)

fun GlanceModifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): GlanceModifier =
    padding(horizontal, vertical, horizontal, vertical)

fun GlanceModifier.padding(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): GlanceModifier =
    add(Padding(start, top, end, bottom))

fun GlanceModifier.size(size: Dp): GlanceModifier = add(Unrendered("size", size))

fun GlanceModifier.width(width: Dp): GlanceModifier = add(Unrendered("width", width))

fun GlanceModifier.fillMaxSize(): GlanceModifier = add(Unrendered("fillMaxSize"))

fun GlanceModifier.fillMaxWidth(): GlanceModifier = add(Unrendered("fillMaxWidth"))

fun GlanceModifier.fillMaxHeight(): GlanceModifier = add(Unrendered("fillMaxHeight"))

fun GlanceModifier.wrapContentWidth(): GlanceModifier = add(Unrendered("wrapContentWidth"))

fun GlanceModifier.wrapContentHeight(): GlanceModifier = add(Unrendered("wrapContentHeight"))
