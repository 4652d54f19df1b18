/*
 * Runs song-table loading for the main activity, with the mode fixed by which public constructor
 * built the task. A mode 1 task does the file reading and comparison, then posts a new task to the
 * activity's handler instead of applying anything itself. The mode 0 task applies what it
 * receives, fills shared maps by reading five zip entries in a fixed order, and hands only the two
 * floor lists on to the adapter through another posted task.
 */
package ixlalor.rhythmmasterplus

import com.google.gson.Gson
import ixlalor.rhythmmasterplus.util.logError
import ixlalor.rhythmmasterplus.data.ChartDifficulty
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.Version
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.util.HashMap
import java.util.zip.ZipInputStream
import kotlin.Pair
import kotlin.Triple

/**
 * Mode 0 applies [songs] and [version] to the activity, reads the floor albums and missions
 * out of TableEncV2.zip and posts them to the songs adapter. Mode 1 re-reads version.json,
 * reloads the song table, marks songs missing from [songs] as new when the version went up,
 * and posts a mode 0 task with the result.
 */
class TableLoadTask private constructor(
    val mode: Int,
    val activity: MainActivity,
    val version: Version,
    val songs: Array<Song>
) : Runnable {
    /**
     * The two public constructors differ only in argument order. Version before the array makes a
     * mode 1 task; the array before Version makes a mode 0 task.
     */
    constructor(c: MainActivity, songVersion: Version, songs: Array<Song>) : this(1, c, songVersion, songs)
    constructor(c: MainActivity, songs: Array<Song>, songVersion: Version) : this(0, c, songVersion, songs)

    override fun run() {
        val c = activity
        val floorAlbumsMap: HashMap<Int, String>
        val floorClientList: ArrayList<Triple<Pair<String, String>, Int, Song>>
        when (mode) {
            0 -> {
                // The songs and version are applied before the zip is read, so they stay in place
                // even if a reader throws.
                c.updateSongs(songs)
                c.songResVersion = version.version
                val adapter = c.songsAdapter
                val floorList = ArrayList<Triple<Int, Song, String>>()
                floorClientList = ArrayList<Triple<Pair<String, String>, Int, Song>>()
                floorAlbumsMap = HashMap<Int, String>()
                val adapterActivity = adapter.activity
                // Each entry is read through a new ZipInputStream over the same file, with
                // version.tablePass passed along. The order matters because the maps are shared:
                // floorAlbumsMap reaches QuestTemplateReader before FloorNodeReader, allFloors
                // reaches FloorNodeReader before FloorReader and MissionFloorReader, and
                // classicMissions reaches MissionReader before MissionFloorReader.
                SongsAdapter.readJsonFromZip(ZipInputStream(FileInputStream(File(adapterActivity.filesDir, "/TableEncV2.zip"))),
                    version.tablePass, "MRock.NewQuestTemplate.json", QuestTemplateReader(floorAlbumsMap))
                val allFloors = HashMap<Int, String>()
                SongsAdapter.readJsonFromZip(ZipInputStream(FileInputStream(File(adapterActivity.filesDir, "/TableEncV2.zip"))),
                    version.tablePass, "mrock.floornode_client.json", FloorNodeReader(allFloors, floorAlbumsMap))
                SongsAdapter.readJsonFromZip(ZipInputStream(FileInputStream(File(adapterActivity.filesDir, "/TableEncV2.zip"))),
                    version.tablePass, "mrock.floor_client.json", FloorReader(floorList, adapter, allFloors))
                val classicMissions = HashMap<Int, String>()
                SongsAdapter.readJsonFromZip(ZipInputStream(FileInputStream(File(adapterActivity.filesDir, "/TableEncV2.zip"))),
                    version.tablePass, "mrock.mission_client.json", MissionReader(classicMissions))
                SongsAdapter.readJsonFromZip(ZipInputStream(FileInputStream(File(adapterActivity.filesDir, "/TableEncV2.zip"))),
                    version.tablePass, "mrock_missionfloor_client.json",
                    MissionFloorReader(floorClientList, classicMissions, allFloors, adapter))
                // Only the working maps are cleared; floorList and floorClientList stay in use by
                // the posted task.
                floorAlbumsMap.clear()
                allFloors.clear()
                classicMissions.clear()
                adapterActivity.handler.post(SongsAdapterUpdateTask(adapter, floorList, floorClientList, 1))
            }
            else -> {
                // Without version.json the error is logged and nothing is posted.
                val reader: FileReader
                try {
                    reader = FileReader(File(c.filesDir, "version.json"))
                } catch (e: Exception) {
                    logError(e)
                    return
                }
                try {
                    // A null result from Gson, as for an empty file, becomes a default Version.
                    val fileVersion = reader.use { Gson().fromJson(it, Version::class.java) } ?: Version()
                    val loaded = ChartDifficulty.loadSongInfos(c)
                    // New-song marks are set only when the stored version is older than the file's
                    // and an earlier list exists. For example, version 5 against 6, with songs A
                    // and B and loaded songs A, B and C, marks only C. Membership is decided by
                    // Song's equals.
                    if (version.version < fileVersion.version) {
                        if (songs.isNotEmpty()) {
                            for (song in loaded) {
                                if (song !in songs) {
                                    song.newSong = true
                                }
                            }
                        }
                    }
                    // The array-first constructor makes the posted task mode 0.
                    c.handler.post(TableLoadTask(c, loaded, fileVersion))
                } catch (e: Exception) {
                    logError(e)
                }
            }
        }
    }
}
