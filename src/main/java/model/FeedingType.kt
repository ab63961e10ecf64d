/*
 * Holds one feeding type read from the app's widget JSON; every field except id, colorHex and
 * isTimer may be null.
 */
package model

import utils.DateParser
import utils.JsonHelper
import org.json.JSONObject
import java.util.Date

data class FeedingType(
    val id: String,
    val profileId: String?,
    val name: String?,
    val title: String?,
    val imagePath: String?,
    val colorHex: String,
    val isTimer: Boolean,
    val selectedTypeId: String?,
    val lastRecordDate: Date?,
    val startDate: Date?,
) {
    /**
     * Returns a copy with both display texts replaced, leaving this instance unchanged.
     */
    fun withNames(title: String, name: String): FeedingType {
        return copy(title = title, name = name)
    }

    companion object {
        fun fromJson(json: JSONObject): FeedingType {
            // getString throws JSONException when id or colorHex is absent; a missing isTimer
            // reads as false, and a missing or unparsable date becomes null through DateParser.
            return FeedingType(
                json.getString("id"),
                JsonHelper.getStringOrNull(json, "profileId"),
                JsonHelper.getStringOrNull(json, "name"),
                JsonHelper.getStringOrNull(json, "title"),
                JsonHelper.getStringOrNull(json, "imagePath"),
                json.getString("colorHex"),
                json.optBoolean("isTimer"),
                JsonHelper.getStringOrNull(json, "selectedTypeId"),
                DateParser.parse(JsonHelper.getStringOrNull(json, "lastRecordDate")),
                DateParser.parse(JsonHelper.getStringOrNull(json, "startDate")),
            )
        }
    }
}
