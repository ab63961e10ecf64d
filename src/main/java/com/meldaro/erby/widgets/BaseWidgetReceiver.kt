/*
 * Drives Glance home-screen widgets with a self-rearming, minute-aligned alarm. Each alarm fires a
 * broadcast back to this receiver with the package-specific tick action. That broadcast redraws
 * every instance on a coroutine, while other broadcasts go to the superclass. After any broadcast
 * the next alarm is armed, unless onDisabled has cancelled it and set the disabled flag.
 */
package com.meldaro.erby.widgets

import alarms.ExactAlarmHelper
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.getSystemService
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import es.antonborri.home_widget.HomeWidgetGlanceWidgetReceiver
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

abstract class BaseWidgetReceiver<T : GlanceAppWidget> : HomeWidgetGlanceWidgetReceiver<T>() {

    /**
     * Set only in onDisabled; while true, ticks fall through to super and no further alarm is
     * scheduled.
     */
    private var isDisabled: Boolean = false

    private val job = SupervisorJob()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later ticks and updates
     * still run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        if (!isDisabled && intent.action == "${context.packageName}.tick") {
            // goAsync keeps the broadcast alive after onReceive returns; finish sits in finally so
            // the result is released even if updateAll throws.
            val pendingResult = goAsync()
            scope.launch {
                try {
                    glanceAppWidget.updateAll(context)
                } finally {
                    pendingResult.finish()
                }
            }
        } else {
            super.onReceive(context, intent)
        }

        // Every handled broadcast, tick or not, re-arms the alarm, which chains the one-shot
        // alarms into a repeating tick.
        if (!isDisabled) {
            scheduleUpdate(context)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val pendingResult = goAsync()
        scope.launch {
            try {
                val glanceManager = GlanceAppWidgetManager(context)
                for (appWidgetId in appWidgetIds) {
                    val glanceId = glanceManager.getGlanceIdBy(appWidgetId)
                    val widget = glanceAppWidget
                    val definition = widget.stateDefinition
                    if (definition is HomeWidgetGlanceStateDefinition) {
                        // Rewrites the unchanged state so the widget picks up the latest stored data
                        updateAppWidgetState(context, definition, glanceId) { it }
                    }
                    widget.update(context, glanceId)
                }
            } catch (e: Exception) {
                Log.e("BaseWidgetReceiver", "Update failed", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        isDisabled = true
        // The cancel matches the armed alarm because createBroadcastPendingIntent rebuilds an
        // equal intent with the same request code.
        context.getSystemService<AlarmManager>()?.cancel(
            createBroadcastPendingIntent(context = context)
        )
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdate(context = context)
    }

    private fun createBroadcastPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, javaClass).apply {
            action = "${context.packageName}.tick"
        }
        // A fixed request code and action give the same PendingIntent each call, so rescheduling
        // replaces the alarm instead of adding another.
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun scheduleUpdate(context: Context) {
        val pendingIntent = createBroadcastPendingIntent(context)
        val currentTime = Calendar.getInstance()
        currentTime.set(Calendar.SECOND, 0)
        currentTime.set(Calendar.MILLISECOND, 0)
        // Rounds up to the next whole minute: 10:04:37.250 becomes 10:04:00.000, then
        // 10:05:00.000.
        currentTime.add(Calendar.MINUTE, 1)

        val alarmManager = context.getSystemService<AlarmManager>()
        if (alarmManager == null) return
        // Falls back to an inexact alarm when exact ones aren't permitted; RTC doesn't wake the
        // device, so ticks can arrive late.
        if (ExactAlarmHelper.canScheduleExactAlarms(alarmManager)) {
            alarmManager.setExact(
                AlarmManager.RTC,
                currentTime.timeInMillis,
                pendingIntent
            )
        } else {
            alarmManager.set(
                AlarmManager.RTC,
                currentTime.timeInMillis,
                pendingIntent
            )
        }
    }
}
