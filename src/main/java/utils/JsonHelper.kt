/*
 * Gives the model parsers a null-returning read for optional JSON string fields.
 */
package utils

import org.json.JSONObject

object JsonHelper {
    // An absent key and a JSON null both give null.
    fun getStringOrNull(json: JSONObject, key: String): String? {
        return if (json.isNull(key)) null else json.getString(key)
    }
}
