// Stand-in for Jetpack Glance (not served here): GlanceAppWidget and its receiver, manager and
// modifiers. update() composes the content once with the real Compose runtime and draws the node
// tree as RemoteViews (see Render.kt).
package androidx.glance.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.EmittableAndroidRemoteViews
import androidx.glance.EmittableBox
import androidx.glance.GlanceApplier
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.LocalState
import androidx.glance.Unrendered
import androidx.glance.add
import androidx.glance.state.GlanceStateDefinition
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs the receivers' and action callbacks' work off the main thread. */
internal val glanceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

data class AppWidgetId(val appWidgetId: Int) : GlanceId

/** Both modes size the content from the widget's OPTION_APPWIDGET_MIN_WIDTH/MIN_HEIGHT. */
sealed interface SizeMode {
    /**
     * Glance sizes Single from the provider info's minimum size rather than these options, and
     * Exact composes once for each size the host reports.
     */
    object Single : SizeMode

    object Exact : SizeMode
}

abstract class GlanceAppWidget {
    open val sizeMode: SizeMode = SizeMode.Single

    open val stateDefinition: GlanceStateDefinition<*>? = null

    abstract suspend fun provideGlance(context: Context, id: GlanceId)

    /** Reads the state, runs provideGlance, composes its content once and draws it on the widget. */
    suspend fun update(context: Context, id: GlanceId) {
        val appWidgetId = (id as AppWidgetId).appWidgetId
        val state = stateDefinition?.getState(context, id)
        val slot = ContentSlot()
        withContext(slot) { provideGlance(context, id) }
        val content = slot.content ?: return
        val manager = AppWidgetManager.getInstance(context)
        val options = manager.getAppWidgetOptions(appWidgetId)
        val size = DpSize(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).dp,
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).dp
        )
        val root = EmittableBox()
        val recomposer = Recomposer(currentCoroutineContext())
        val composition = Composition(GlanceApplier(root), recomposer)
        val nodes = try {
            composition.setContent {
                CompositionLocalProvider(
                    LocalContext provides context,
                    LocalSize provides size,
                    LocalState provides state
                ) { content() }
            }
            root.children.toList()
        } finally {
            composition.dispose()
            recomposer.cancel()
        }
        manager.updateAppWidget(appWidgetId, RemoteViewsRenderer(context, appWidgetId).render(nodes))
    }
}

/** Carries the content from provideContent back to the update that called provideGlance. */
private class ContentSlot : AbstractCoroutineContextElement(ContentSlot) {
    var content: (@Composable () -> Unit)? = null

    companion object Key : CoroutineContext.Key<ContentSlot>
}

/** Hands the content to the running update(); returns at once instead of suspending forever. */
suspend fun GlanceAppWidget.provideContent(content: @Composable () -> Unit) {
    val slot = currentCoroutineContext()[ContentSlot] ?: error("provideContent outside GlanceAppWidget.update")
    slot.content = content
}

/** Updates every placed widget whose receiver hosts this GlanceAppWidget class. */
suspend fun GlanceAppWidget.updateAll(context: Context) {
    GlanceAppWidgetManager(context).getGlanceIds(javaClass).forEach { update(context, it) }
}

class GlanceAppWidgetManager(private val context: Context) {
    fun getGlanceIdBy(appWidgetId: Int): GlanceId = AppWidgetId(appWidgetId)

    /** Finds the package's APPWIDGET_UPDATE receivers whose glanceAppWidget is a [provider]. */
    fun <T : GlanceAppWidget> getGlanceIds(provider: Class<T>): List<GlanceId> {
        val query = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
        val manager = AppWidgetManager.getInstance(context)
        return context.packageManager.queryBroadcastReceivers(query, 0).flatMap { info ->
            val name = info.activityInfo.name
            val receiver = runCatching { Class.forName(name).getDeclaredConstructor().newInstance() }.getOrNull()
            if (receiver is GlanceAppWidgetReceiver && receiver.glanceAppWidget.javaClass == provider) {
                manager.getAppWidgetIds(ComponentName(context.packageName, name)).map { AppWidgetId(it) }
            } else {
                emptyList()
            }
        }
    }
}

abstract class GlanceAppWidgetReceiver : AppWidgetProvider() {
    abstract val glanceAppWidget: GlanceAppWidget

    /** Updates each widget in glanceScope; goAsync() may be null (Robolectric's createWidget). */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val pendingResult: PendingResult? = goAsync()
        glanceScope.launch {
            try {
                appWidgetIds.forEach { glanceAppWidget.update(context, AppWidgetId(it)) }
            } catch (e: Exception) {
                Log.e("GlanceAppWidgetReceiver", "Update failed", e)
            } finally {
                pendingResult?.finish()
            }
        }
    }
}

/** Drawn inside a FrameLayout of its own, which takes the modifier. */
@Composable
fun AndroidRemoteViews(remoteViews: RemoteViews, modifier: GlanceModifier = GlanceModifier) {
    ComposeNode<EmittableAndroidRemoteViews, GlanceApplier>(::EmittableAndroidRemoteViews) {
        set(remoteViews) { this.remoteViews = it }
        set(modifier) { this.modifier = it }
    }
}

fun GlanceModifier.cornerRadius(radius: Dp): GlanceModifier = add(Unrendered("cornerRadius", radius))

fun GlanceModifier.cornerRadius(radius: Int): GlanceModifier = add(Unrendered("cornerRadius", radius))
