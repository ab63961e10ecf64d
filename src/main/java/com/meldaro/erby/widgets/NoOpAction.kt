/*
 * Gives disabled widget buttons a callback whose onAction returns at once, so a tap starts no
 * activity and sends no broadcast.
 */
package com.meldaro.erby.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

// The action of a disabled button: a tap does nothing.
class NoOpAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
    }
}
