// Stand-in for Jetpack Glance (not served here): Action, ActionParameters and clickable.
package androidx.glance.action

import androidx.glance.Clickable
import androidx.glance.GlanceModifier
import androidx.glance.add

/** What a click does; turned into a PendingIntent when the widget is drawn. */
interface Action

class ActionParameters internal constructor(private val map: Map<Key<*>, Any>) {
    data class Key<T : Any>(val name: String)

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(key: Key<T>): T? = map[key] as T?

    fun asMap(): Map<Key<*>, Any> = map
}

/** Pairs are built with `ActionParameters.Key<T>(name) to value`. */
fun actionParametersOf(vararg pairs: Pair<ActionParameters.Key<*>, Any>): ActionParameters =
    ActionParameters(pairs.toMap())

/** rippleOverride (a drawable id, 0 for none) is taken and not drawn. */
fun GlanceModifier.clickable(onClick: Action, rippleOverride: Int = 0): GlanceModifier =
    add(Clickable(onClick, rippleOverride))
