/*
 * Plays the launcher in Robolectric tests. It binds widget ids to receivers, writes the
 * home_widget plugin's preferences, sends widget broadcasts and waits for their work, then reads
 * the rendered views and follows their taps. Every broadcast goes through settle(), so callers may
 * read views right after update() or tap(). Ids come from a per-instance counter starting at 1.
 */
package com.meldaro.erby

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The home screen's part under Robolectric: places widgets, stores data in the plugin's preferences,
 * sends broadcasts, waits for the receivers' work, reads what the widgets show and taps them.
 */
class HomeScreen {
    val context: Context = RuntimeEnvironment.getApplication()
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    val manager: AppWidgetManager = AppWidgetManager.getInstance(context)
    /**
     * Robolectric shadow of the application, used to inspect registered receivers, sent broadcasts
     * and started activities.
     */
    val app = shadowOf(context as Application)
    private var nextId = 1

    init {
        // Without this, bindAppWidgetIdIfAllowed in place() would not bind the id.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        // Robolectric also hands an explicit broadcast to other receivers whose filter matches it;
        // Android gives it to its component alone, so the widget providers match by component only.
        app.registeredReceivers.map { it.broadcastReceiver }
            .filterIsInstance<android.appwidget.AppWidgetProvider>().forEach {
                context.unregisterReceiver(it)
                // An empty IntentFilter matches no action, so once re-registered these providers
                // receive only broadcasts addressed to their component.
                context.registerReceiver(it, android.content.IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
            }
    }

    /** Places a widget of [receiver] and stores its choice (profile or record type) as home_widget_<id>. */
    fun place(receiver: Class<*>, choice: String?): Int {
        val id = nextId++
        val options = Bundle().apply {
            // Passed as the widget's size options, so size-dependent layouts see a 250 × 180
            // space.
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        }
        manager.bindAppWidgetIdIfAllowed(id, ComponentName(context, receiver), options)
        // commit writes synchronously, so the choice is stored before any broadcast reads it; a
        // null choice stores nothing.
        if (choice != null) prefs.edit().putString("home_widget_$id", choice).commit()
        return id
    }

    /** Places a widget of [receiver] with its [choice] and sends it the update broadcast. */
    fun show(receiver: Class<*>, choice: String?): Int = place(receiver, choice).also { update(receiver, it) }

    /** The ISO-8601 time [minutes] ago, as the app writes its dates. */
    fun ago(minutes: Long): String = Instant.now().minusSeconds(minutes * 60).toString()

    /** Stores example/home_widget_data.json, changed by [edit], as the app's home_widget_data. */
    fun store(edit: (JSONObject) -> Unit = {}) {
        // The path is relative to the test process's working directory; edit changes the parsed
        // object before it is saved.
        val json = JSONObject(File("example/home_widget_data.json").readText()).also(edit)
        prefs.edit().putString("home_widget_data", json.toString()).commit()
    }

    fun broadcast(receiver: Class<*>, action: String, vararg ids: Int) {
        // The explicit component sends the intent to one receiver class, and EXTRA_APPWIDGET_IDS
        // names the widgets it concerns.
        context.sendBroadcast(
            Intent(action).setComponent(ComponentName(context, receiver))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        )
        settle()
    }

    fun update(receiver: Class<*>, vararg ids: Int) = broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_UPDATE, *ids)

    /** Runs the main looper and waits for the receivers' background work, until both are done. */
    fun settle() {
        // Several passes, because idling the looper can dispatch new broadcasts, and finished
        // background work can post more looper tasks.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idle()
            app.registeredReceivers.forEach { wrapper ->
                shadowOf(wrapper.broadcastReceiver).originalPendingResult?.let {
                    // Blocks on each receiver's pending result; get throws TimeoutException if the
                    // work runs past 20 seconds.
                    shadowOf(it).future.get(20, TimeUnit.SECONDS)
                }
            }
        }
    }

    /**
     * Renders the widget's current RemoteViews into a View through the shadow AppWidgetManager.
     */
    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /**
     * Throws ClassCastException when the background is not a plain colour.
     */
    fun background(view: View): Int = (view.background as ColorDrawable).color

    /** The shown images drawn from the drawable [resId]. */
    fun images(id: Int, resId: Int): List<ImageView> = views(id).filterIsInstance<ImageView>()
        .filter { shows(it) && it.drawable != null && shadowOf(it.drawable).createdFromResId == resId }

    /** The widget's views in drawing order. */
    fun views(id: Int): List<View> = tree(view(id))

    /**
     * Depth-first, parent before children, so the list follows drawing order.
     */
    private fun tree(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { tree(group.getChildAt(it)) } } ?: emptyList())

    /** Whether [view] and its parents are visible (isShown needs a window). */
    fun shows(view: View): Boolean =
        view.visibility == View.VISIBLE && (view.parent as? View)?.let(::shows) != false

    /** The texts that show, chronometers included. */
    fun texts(id: Int): List<String> = texts(view(id))

    /**
     * Hidden text views and those under a hidden parent are skipped, by the same visibility rule
     * as shows().
     */
    fun texts(view: View): List<String> = tree(view).filter { it is TextView && shows(it) }.map { (it as TextView).text.toString() }

    /**
     * Shown views with a click listener, in drawing order.
     */
    fun taps(id: Int): List<View> = views(id).filter { it.hasOnClickListeners() && shows(it) }

    /** Where each shown tap leads: "app <deep link>", "background <uri>" or "nothing". */
    fun links(id: Int): List<String> = taps(id).map { view ->
        val intent = tap(view)
        when {
            intent == null -> "nothing"
            // A started MainActivity means the tap opens the app; any other intent is the
            // background broadcast picked by tap().
            intent.component?.className == MainActivity::class.java.name -> "app ${intent.dataString}"
            else -> "background ${intent.dataString}"
        }
    }

    /** Taps [view]: the started activity's intent, the background intent, or null when nothing follows. */
    fun tap(view: View): Intent? {
        // Clearing started activities and counting earlier broadcasts keeps results of previous
        // taps from being read as this one.
        app.clearNextStartedActivities()
        val sent = app.broadcastIntents.size
        view.performClick()
        settle()
        // A started activity wins over a broadcast; among this tap's broadcasts, only the last
        // with the plugin's background action counts.
        return app.nextStartedActivity
            ?: app.broadcastIntents.drop(sent).lastOrNull { it.action == "es.antonborri.home_widget.action.BACKGROUND" }
    }
}
