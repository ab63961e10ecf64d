// Stand-in for androidx.core (not served here): String.toColorInt().
package androidx.core.graphics

import android.graphics.Color

/** Parses "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException otherwise. */
fun String.toColorInt(): Int = Color.parseColor(this)
