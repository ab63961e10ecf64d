// Stand-in for Jetpack Glance (not served here): draws the composed node tree as nested
// RemoteViews, one small layout per node kind (stubs/res/layout/glance_*.xml).
package androidx.glance.appwidget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.glance.Background
import androidx.glance.Clickable
import androidx.glance.Emittable
import androidx.glance.EmittableAndroidRemoteViews
import androidx.glance.EmittableBox
import androidx.glance.EmittableColumn
import androidx.glance.EmittableContainer
import androidx.glance.EmittableImage
import androidx.glance.EmittableRow
import androidx.glance.EmittableText
import androidx.glance.GlanceModifier
import androidx.glance.Padding
import androidx.glance.Visibility
import androidx.glance.VisibilityModifier
import androidx.glance.appwidget.action.toPendingIntent
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle

internal class RemoteViewsRenderer(private val context: Context, private val appWidgetId: Int) {
    private val density = context.resources.displayMetrics.density
    private var clickTargets = 0

    /** Several top-level nodes are wrapped in a Box. */
    fun render(nodes: List<Emittable>): RemoteViews =
        render(nodes.singleOrNull() ?: EmittableBox().apply { children += nodes })

    private fun render(node: Emittable): RemoteViews {
        val (layout, id) = when (node) {
            is EmittableRow -> R.layout.glance_row to R.id.glance_row
            is EmittableColumn -> R.layout.glance_column to R.id.glance_column
            is EmittableText -> R.layout.glance_text to R.id.glance_text
            is EmittableImage -> R.layout.glance_image to R.id.glance_image
            else -> R.layout.glance_box to R.id.glance_box
        }
        val views = RemoteViews(context.packageName, layout)
        when (node) {
            is EmittableText -> drawText(views, id, node)
            is EmittableImage -> drawImage(views, id, node)
            // removeAllViews first, since a host may reapply onto the previous root's views.
            is EmittableContainer -> {
                views.removeAllViews(id)
                node.children.forEach { views.addView(id, render(it)) }
            }
            is EmittableAndroidRemoteViews -> {
                views.removeAllViews(id)
                node.remoteViews?.let { views.addView(id, it) }
            }
        }
        drawModifier(views, id, node.modifier)
        return views
    }

    private fun drawText(views: RemoteViews, id: Int, node: EmittableText) {
        val style = node.style ?: TextStyle()
        val text = SpannableString(node.text)
        // Of the font weights only Bold is drawn, while Glance also renders Medium.
        if (style.fontWeight == FontWeight.Bold) text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        views.setTextViewText(id, text)
        views.setTextColor(id, style.color.color.toArgb())
        style.fontSize?.let { views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, it.value) }
        views.setInt(id, "setMaxLines", node.maxLines)
        // Alignments other than Center leave the view's default gravity, while Glance also applies
        // Start, End, Left and Right.
        if (style.textAlign == TextAlign.Center) views.setInt(id, "setGravity", Gravity.CENTER_HORIZONTAL)
    }

    private fun drawImage(views: RemoteViews, id: Int, node: EmittableImage) {
        val bitmap = node.provider.bitmap
        if (bitmap != null) views.setImageViewBitmap(id, bitmap) else views.setImageViewResource(id, node.provider.resId)
        views.setContentDescription(id, node.contentDescription)
        node.colorFilter?.let { views.setInt(id, "setColorFilter", it.color.color.toArgb()) }
        if (node.alpha < 1f) views.setInt(id, "setImageAlpha", (node.alpha * 255).toInt())
    }

    private fun drawModifier(views: RemoteViews, id: Int, modifier: GlanceModifier) {
        modifier.elements.forEach { element ->
            when (element) {
                is Background -> drawBackground(views, id, element)
                is VisibilityModifier -> views.setViewVisibility(id, when (element.visibility) {
                    Visibility.Visible -> View.VISIBLE
                    Visibility.Invisible -> View.INVISIBLE
                    Visibility.Gone -> View.GONE
                })
                is Clickable -> views.setOnClickPendingIntent(
                    id,
                    element.action.toPendingIntent(context, appWidgetId, clickTargets++)
                )
            }
        }
        val paddings = modifier.elements.filterIsInstance<Padding>()
        if (paddings.isNotEmpty()) {
            fun px(side: (Padding) -> Dp) = (paddings.sumOf { side(it).value.toDouble() } * density).toInt()
            views.setViewPadding(id, px { it.start }, px { it.top }, px { it.end }, px { it.bottom })
        }
    }

    /** Image backgrounds draw resources only (no bitmaps, no alpha); their tint needs API 31. */
    private fun drawBackground(views: RemoteViews, id: Int, background: Background) {
        val image = background.image
        if (background.color != null) {
            views.setInt(id, "setBackgroundColor", background.color.toArgb())
        } else if (image != null && image.bitmap == null) {
            views.setInt(id, "setBackgroundResource", image.resId)
            val tint = background.colorFilter?.color?.color
            if (tint != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setColorStateList(id, "setBackgroundTintList", ColorStateList.valueOf(tint.toArgb()))
            }
        }
    }
}
