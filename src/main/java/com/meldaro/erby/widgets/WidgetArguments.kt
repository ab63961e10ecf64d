/*
 * Holds widget flags: default() sets isPremium true, but fromJson reads a missing isPremium key as
 * false.
 */
package com.meldaro.erby.widgets

import org.json.JSONObject

data class WidgetArguments(
	val isPremium: Boolean
) {
	companion object {
		fun default() : WidgetArguments {
			return WidgetArguments(true)
		}

		fun fromJson(json: JSONObject): WidgetArguments {
			return WidgetArguments(json.optBoolean("isPremium"))
		}
	}
}
