// Stand-in for Jetpack Glance (not served here): where a widget's state comes from. Instead of
// Glance's DataStore, a definition reads the state directly and may write it back.
package androidx.glance.state

import android.content.Context
import androidx.glance.GlanceId

interface GlanceStateDefinition<T> {
    suspend fun getState(context: Context, glanceId: GlanceId): T

    /**
     * Default does nothing; no such Glance method.
     */
    suspend fun updateState(context: Context, glanceId: GlanceId, state: T) {}
}
