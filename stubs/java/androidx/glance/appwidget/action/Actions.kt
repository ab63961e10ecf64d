// Stand-in for Jetpack Glance (not served here): start-activity and run-callback actions, and the
// receiver that runs an ActionCallback when its PendingIntent fires.
package androidx.glance.appwidget.action

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.glanceScope
import kotlinx.coroutines.launch

interface ActionCallback {
    suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters)
}

internal class StartActivityAction(val intent: Intent) : Action

internal class RunCallbackAction(val callbackClass: Class<*>, val parameters: ActionParameters) : Action

fun actionStartActivity(intent: Intent): Action = StartActivityAction(intent)

fun <T : ActionCallback> actionRunCallback(
    callbackClass: Class<T>,
    parameters: ActionParameters = actionParametersOf()
): Action = RunCallbackAction(callbackClass, parameters)

inline fun <reified T : ActionCallback> actionRunCallback(
    parameters: ActionParameters = actionParametersOf()
): Action = actionRunCallback(T::class.java, parameters)

private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

/** target numbers the click targets of one widget, so each gets its own PendingIntent. */
internal fun Action.toPendingIntent(context: Context, appWidgetId: Int, target: Int): PendingIntent {
    val requestCode = "$appWidgetId/$target".hashCode()
    return when (this) {
        is StartActivityAction -> PendingIntent.getActivity(context, requestCode, intent, FLAGS)
        is RunCallbackAction -> {
            val intent = Intent(context, ActionCallbackBroadcastReceiver::class.java)
                .setData(Uri.parse("glance-action://callback/$appWidgetId/$target"))
                .putExtra(ActionCallbackBroadcastReceiver.EXTRA_CALLBACK_CLASS, callbackClass.name)
                .putExtra(ActionCallbackBroadcastReceiver.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(ActionCallbackBroadcastReceiver.EXTRA_PARAMETERS, Bundle().apply {
                    // Every value is stored with toString(), so a callback that reads a non-String
                    // key gets a String. Glance keeps each value's type in the bundle.
                    parameters.asMap().forEach { (key, value) -> putString(key.name, value.toString()) }
                })
            PendingIntent.getBroadcast(context, requestCode, intent, FLAGS)
        }
        else -> error("Unsupported action $this")
    }
}

/** Creates the callback by its no-arg constructor and runs onAction; parameters arrive as Strings. */
class ActionCallbackBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val className = intent.getStringExtra(EXTRA_CALLBACK_CLASS) ?: return
        val appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, -1)
        val extras = intent.getBundleExtra(EXTRA_PARAMETERS) ?: Bundle()
        val parameters = actionParametersOf(*extras.keySet().map {
            ActionParameters.Key<String>(it) to extras.getString(it).orEmpty()
        }.toTypedArray())
        val pendingResult: PendingResult? = goAsync()
        glanceScope.launch {
            try {
                val callback = Class.forName(className).getDeclaredConstructor().newInstance() as ActionCallback
                callback.onAction(context, AppWidgetId(appWidgetId), parameters)
            } catch (e: Exception) {
                Log.e("ActionCallbackReceiver", "Callback $className failed", e)
            } finally {
                pendingResult?.finish()
            }
        }
    }

    companion object {
        const val EXTRA_CALLBACK_CLASS = "androidx.glance.appwidget.action.CALLBACK_CLASS"
        const val EXTRA_APPWIDGET_ID = "androidx.glance.appwidget.action.APPWIDGET_ID"
        const val EXTRA_PARAMETERS = "androidx.glance.appwidget.action.PARAMETERS"
    }
}
