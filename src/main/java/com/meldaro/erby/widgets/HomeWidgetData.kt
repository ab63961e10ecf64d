/*
 * Parses the JSON payload sent to the home widget into one immutable snapshot of profiles, record
 * and feeding types, service data, a string map, a date and widget arguments. fromJsonString turns
 * raw text into a map of top-level keys and passes it to fromJson, which builds each part and
 * fills a default for anything absent.
 */
package com.meldaro.erby.widgets

import model.FeedingType
import model.ProfileData
import model.ServiceData
import utils.DateParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

data class HomeWidgetData(
	val date: Date,
	val profiles: List<ProfileData>,
	val recordTypes: List<FeedingType>,
	val feedingTypes: List<FeedingType>,
	val serviceData: List<ServiceData>,
	val strings: Map<String, String>,
	val widgetArguments: WidgetArguments
) {
	companion object {
		@Throws(JSONException::class)
		fun fromJson(json: Map<String, Any>): HomeWidgetData {
			val profiles = (json["profiles"] as? JSONArray)?.let { array ->
				(0 until array.length()).map {
					ProfileData.fromJson(array.getJSONObject(it))
				}
			} ?: emptyList()
			// recordTypes and feedingTypes use the same FeedingType parser and differ only by key.
			val recordData = (json["recordTypes"] as? JSONArray)?.let { array ->
				(0 until array.length()).map {
					FeedingType.fromJson(array.getJSONObject(it))
				}
			} ?: emptyList()
			val feedingTypesData = (json["feedingTypes"] as? JSONArray)?.let { array ->
				(0 until array.length()).map {
					FeedingType.fromJson(array.getJSONObject(it))
				}
			} ?: emptyList()
			val serviceData = (json["serviceData"] as? JSONArray)?.let { array ->
				(0 until array.length()).map {
					ServiceData.fromJson(array.getJSONObject(it))
				}
			} ?: emptyList()
			val strings = (json["strings"] as? JSONObject)?.let {
				it.keys().asSequence().associate { key ->
					Pair(key, it.getString(key))
				}
			} ?: emptyMap()
			// If DateParser yields null, the date falls back to the current time.
			val date = DateParser.parse(json["date"] as? String) ?: Calendar.getInstance().time
			val widgetData = (json["widgetArguments"] as? JSONObject)?.let {
				WidgetArguments.fromJson(it)
			} ?: WidgetArguments.default()
			return HomeWidgetData(date, profiles, recordData, feedingTypesData, serviceData, strings, widgetData)
		}

		fun fromJsonString(data: String?): HomeWidgetData? {
			if (data.isNullOrBlank()) {
				return null
			}
			// Malformed text throws JSONException here, and the exception propagates to the
			// caller.
			val json = JSONObject(data)
			val map = json.keys().asSequence().associate {
				Pair(it, json[it])
			}
			return fromJson(map)
		}
	}
}
