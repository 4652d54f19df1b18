package ixlalor.rhythmmasterplus

import com.google.gson.JsonElement

/**
 * MRock.NewQuestTemplate.json: template id to album name. The table's own key names are not in
 * the code; "m_iID" and "m_szName" follow the song table's naming.
 */
class QuestTemplateReader(private val albums: HashMap<Int, String>) : (JsonElement) -> Unit {
    override fun invoke(json: JsonElement) {
        for (e in json.asJsonArray) {
            val o = e.asJsonObject
            albums[o.get("m_iID").asInt] = o.get("m_szName").asString
        }
    }
}
