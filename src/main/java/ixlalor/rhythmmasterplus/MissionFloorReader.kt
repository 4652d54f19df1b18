package ixlalor.rhythmmasterplus

import com.google.gson.JsonElement
import ixlalor.rhythmmasterplus.data.Song

/**
 * mrock_missionfloor_client.json: each mission's charts as ((mission name, floor name), level,
 * song), keys "m_iMissionID", "m_iNodeID", "m_ushSongID", "m_iLevel". Songs missing from the list
 * are skipped.
 */
class MissionFloorReader(
    private val courses: ArrayList<Triple<Pair<String, String>, Int, Song>>,
    private val missions: HashMap<Int, String>,
    private val allFloors: HashMap<Int, String>,
    private val adapter: SongsAdapter
) : (JsonElement) -> Unit {
    override fun invoke(json: JsonElement) {
        for (e in json.asJsonArray) {
            val o = e.asJsonObject
            val id = o.get("m_ushSongID").asInt
            val song = adapter.songInfoList.firstOrNull { it.isOfficial && it.ID == id } ?: continue
            val names = Pair(missions[o.get("m_iMissionID").asInt] ?: "", allFloors[o.get("m_iNodeID").asInt] ?: "")
            courses.add(Triple(names, o.get("m_iLevel").asInt, song))
        }
    }
}
