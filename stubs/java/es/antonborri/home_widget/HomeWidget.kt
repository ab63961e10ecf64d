// Stand-in for the home_widget Flutter plugin (not served here): its Glance state, widget receiver
// and background intent. The Dart side is a host that is not rebuilt here.
package es.antonborri.home_widget

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.state.GlanceStateDefinition

/** preferences are the plugin's "HomeWidgetPreferences", which the Dart side writes. */
class HomeWidgetGlanceState(val preferences: SharedPreferences)

class HomeWidgetGlanceStateDefinition : GlanceStateDefinition<HomeWidgetGlanceState> {
    /**
     * Reads the preferences directly, not through a DataStore as the plugin does.
     */
    override suspend fun getState(context: Context, glanceId: GlanceId) =
        HomeWidgetGlanceState(context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE))
}

abstract class HomeWidgetGlanceWidgetReceiver<T : GlanceAppWidget> : GlanceAppWidgetReceiver() {
    abstract override val glanceAppWidget: T
}

object HomeWidgetBackgroundIntent {
    private const val ACTION_BACKGROUND = "es.antonborri.home_widget.action.BACKGROUND"

    /** A broadcast to HomeWidgetBackgroundReceiver with [uri] as its data. */
    fun getBroadcast(context: Context, uri: Uri? = null): PendingIntent {
        val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java)
            .setAction(ACTION_BACKGROUND)
            .setData(uri)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}

class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The plugin hands intent.data to the Dart background callback. That host is not rebuilt
        // here, so the uri stops at this log line.
        Log.i("HomeWidgetBackground", "Background intent ${intent.data} (no Dart host)")
    }
}
