package ixlalor.rhythmmasterplus

import com.google.gson.JsonElement
import ixlalor.rhythmmasterplus.data.Song

/**
 * mrock.floor_client.json: one official song and chart ("m_ushSongID", "m_iLevel" 0..14) per
 * floor of a node ("m_iNodeID"), as (level, song, album name). Songs missing from the list are
 * skipped.
 */
class FloorReader(
    private val floors: ArrayList<Triple<Int, Song, String>>,
    private val adapter: SongsAdapter,
    private val allFloors: HashMap<Int, String>
) : (JsonElement) -> Unit {
    override fun invoke(json: JsonElement) {
        for (e in json.asJsonArray) {
            val o = e.asJsonObject
            val id = o.get("m_ushSongID").asInt
            val song = adapter.songInfoList.firstOrNull { it.isOfficial && it.ID == id } ?: continue
            floors.add(Triple(o.get("m_iLevel").asInt, song, allFloors[o.get("m_iNodeID").asInt] ?: ""))
        }
    }
}
