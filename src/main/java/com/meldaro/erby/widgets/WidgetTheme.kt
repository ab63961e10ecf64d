/*
 * Describes the widget's color palette, either a built-in light default or one parsed from JSON
 * color strings. The text color is kept both as a Compose color and as an ARGB Int, and the
 * inactive timer text color only as an Int.
 */
package com.meldaro.erby.widgets

import android.graphics.Color
import androidx.compose.ui.graphics.Color as ComposeColor
import utils.JsonHelper
import org.json.JSONObject

data class WidgetTheme(
    val key: String,
    val background: ComposeColor,
    val eventButtonBackground: ComposeColor,
    val buttonBackground: ComposeColor?,
    val buttonIcon: ComposeColor,
    val eventTimerIcon: ComposeColor,
    val text: ComposeColor,
    val textInt: Int,
    val inactiveTimerTextInt: Int,
    val error: ComposeColor,
) {

    companion object {
        fun default(): WidgetTheme {
            return WidgetTheme(
                "default",
                ComposeColor(0xFFFFFFFF),
                ComposeColor(0xFFF9F9F9),
                null,
                ComposeColor(0xFF000000),
                ComposeColor(0xFFFFFFF9),
                ComposeColor(0xFF000000),
                Color.BLACK,
                Color.BLACK,
                ComposeColor(0xFFFF0000),
            )
        }

        /**
         * Any value that Color.parseColor cannot read, such as a malformed hex string, throws
         * IllegalArgumentException, so one bad color aborts the whole theme.
         */
        fun fromJson(json: JSONObject): WidgetTheme {
            val buttonBackground = JsonHelper.getStringOrNull(json, "buttonBackground")
            val key = json.optString("key", "")
            // For example, "#FF0000" parses to 0xFFFF0000, which is opaque red.
            val background = ComposeColor(Color.parseColor(json.optString("background")))
            val eventButtonBackground = ComposeColor(
                Color.parseColor(json.optString("eventButtonBackground")),
            )
            val buttonBackgroundObj = buttonBackground?.let { ComposeColor(Color.parseColor(it)) }
            val buttonIcon = ComposeColor(Color.parseColor(json.optString("buttonIcon")))
            val eventTimerIcon = ComposeColor(Color.parseColor(json.optString("eventTimerIcon")))
            val text = ComposeColor(Color.parseColor(json.optString("text")))
            // The same text string is parsed a second time so that it is available both as a
            // Compose color and as a raw Int.
            val textInt = Color.parseColor(json.optString("text"))
            val inactiveTextInt = Color.parseColor(json.optString("inactiveTimerText"))
            val error = ComposeColor(Color.parseColor(json.optString("error")))
            return WidgetTheme(
                key,
                background,
                eventButtonBackground,
                buttonBackgroundObj,
                buttonIcon,
                eventTimerIcon,
                text,
                textInt,
                inactiveTextInt,
                error
            )
        }
    }
}
