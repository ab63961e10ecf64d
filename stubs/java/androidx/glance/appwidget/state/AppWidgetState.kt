// Stand-in for Jetpack Glance (not served here): updateAppWidgetState.
package androidx.glance.appwidget.state

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.state.GlanceStateDefinition

/** Reads the state, applies updateState and writes the result back through the definition. */
suspend fun <T> updateAppWidgetState(
    context: Context,
    definition: GlanceStateDefinition<T>,
    glanceId: GlanceId,
    updateState: suspend (T) -> T
): T {
    // Not atomic, unlike Glance, which uses DataStore.updateData.
    val state = updateState(definition.getState(context, glanceId))
    definition.updateState(context, glanceId, state)
    return state
}
