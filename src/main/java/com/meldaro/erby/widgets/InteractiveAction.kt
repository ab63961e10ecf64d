/*
 * Forwards a widget tap to the home_widget plugin as a background broadcast, so the app handles it
 * without coming to the foreground.
 */
package com.meldaro.erby.widgets

import android.content.Context
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import es.antonborri.home_widget.HomeWidgetBackgroundIntent

/**
 * Runs the taps that don't open the app (start of a timer type, pause, resume): the deep link goes
 * to the app's background handler.
 */
class InteractiveAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // The key must match the one used when the action's parameters were built.
        val uri = Uri.parse(parameters[ActionParameters.Key<String>("uri_string")])
        HomeWidgetBackgroundIntent.getBroadcast(context, uri).send()
    }
}
