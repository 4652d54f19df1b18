/*
 * Fills the caller's mission map from a JSON array of objects, id to name; when an id repeats, the
 * later object's name overwrites the earlier one.
 */
package ixlalor.rhythmmasterplus

import com.google.gson.JsonElement

/** mrock.mission_client.json: mission id to mission name ("m_iID", "m_szName"). */
class MissionReader(private val missions: HashMap<Int, String>) : (JsonElement) -> Unit {
    override fun invoke(json: JsonElement) {
        for (e in json.asJsonArray) {
            val o = e.asJsonObject
            missions[o.get("m_iID").asInt] = o.get("m_szName").asString
        }
    }
}
