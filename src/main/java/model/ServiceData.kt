/*
 * Holds the state of one running timer from the app's JSON: its run time so far plus optional
 * pause and expiry moments.
 */
package model

import utils.DateParser
import utils.JsonHelper
import org.json.JSONObject
import java.util.Date

data class ServiceData(
    val id: String?,
    val recordTypeId: String?,
    val profileId: String?,
    val isPaused: Boolean,
    val isTimeLimitReached: Boolean,
    // Milliseconds the service has already run
    val baseTime: Long,
    val pausedAt: Date?,
    val expiresAt: Date?,
) {
    companion object {
        fun fromJson(json: JSONObject): ServiceData {
            // Nothing is required here: absent ids become null, both flags false, baseTime 0, and
            // missing or unparsable dates null.
            return ServiceData(
                JsonHelper.getStringOrNull(json, "id"),
                JsonHelper.getStringOrNull(json, "recordTypeId"),
                JsonHelper.getStringOrNull(json, "profileId"),
                json.optBoolean("isPaused"),
                json.optBoolean("isTimeLimitReached"),
                json.optLong("baseTime"),
                DateParser.parse(JsonHelper.getStringOrNull(json, "pausedAt")),
                DateParser.parse(JsonHelper.getStringOrNull(json, "expiresAt")),
            )
        }
    }
}
