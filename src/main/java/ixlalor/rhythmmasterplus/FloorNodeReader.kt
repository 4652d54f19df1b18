package ixlalor.rhythmmasterplus

import com.google.gson.JsonElement

/** mrock.floornode_client.json: floor node id to the album name of its quest template ("m_iTemplateID"). */
class FloorNodeReader(private val allFloors: HashMap<Int, String>, private val albums: HashMap<Int, String>) :
    (JsonElement) -> Unit {
    override fun invoke(json: JsonElement) {
        for (e in json.asJsonArray) {
            val o = e.asJsonObject
            allFloors[o.get("m_iID").asInt] = albums[o.get("m_iTemplateID").asInt] ?: ""
        }
    }
}
