/*
 * Builds a theme holder from JSON: a themeKey plus light and dark WidgetTheme variants, each
 * parsed by WidgetTheme.fromJson, while fromJsonString adds a null-or-blank guard for raw strings.
 */
package com.meldaro.erby.widgets

import org.json.JSONException
import org.json.JSONObject

/**
 * Container for theme data with both light and dark variants.
 */
data class WidgetThemeData(
    val themeKey: String,
    val lightTheme: WidgetTheme,
    val darkTheme: WidgetTheme
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): WidgetThemeData {
            val themeKey = json.optString("themeKey", "")
            // getJSONObject throws JSONException when either variant object is missing, whereas a
            // missing themeKey does not throw because optString supplies its default.
            val lightTheme = WidgetTheme.fromJson(json.getJSONObject("lightTheme"))
            val darkTheme = WidgetTheme.fromJson(json.getJSONObject("darkTheme"))
            return WidgetThemeData(themeKey, lightTheme, darkTheme)
        }

        fun fromJsonString(jsonString: String?): WidgetThemeData? {
            if (jsonString.isNullOrBlank()) return null
            // Only null or blank input is screened, so non-blank malformed text still throws
            // JSONException from the JSONObject constructor.
            return fromJson(JSONObject(jsonString))
        }
    }
}
