/*
 * Reads a profile from the app's JSON, where only id is required.
 */
package model

import utils.JsonHelper
import org.json.JSONObject

data class ProfileData(
    val id: String,
    val name: String,
    val color: String?,
    val imagePath: String?,
) {
    companion object {
        fun fromJson(json: JSONObject): ProfileData {
            // An absent name becomes an empty string, so name is never null.
            return ProfileData(
                json.getString("id"),
                json.optString("name", ""),
                JsonHelper.getStringOrNull(json, "color"),
                JsonHelper.getStringOrNull(json, "imagePath"),
            )
        }
    }
}
