/*
 * Describes a song through plain mutable fields and exposes them through the Song interface.
 * Difficulty and combo counts are read per index from the packed strings level and noteNumber, and
 * any parse failure gives 0.
 */
package ixlalor.rhythmmasterplus.data

open class SongInfoIxlalor : Song {
    var songID = 0

    var songName = ""

    var path = ""

    var artist = ""

    var songTime = 0

    var bpm = 0.0

    var level = ""

    var noteNumber = ""

    var useMp4 = false

    constructor() : super()

    constructor(path: String) : super() {
        this.path = path
    }

    override val name: String get() = songName

    override val songArtist: String get() = artist

    override val songPath: String get() = path

    /**
     * Reads the idx-th comma-separated entry, so "500,800" with idx 1 gives 800. A missing index
     * or a non-number gives 0.
     */
    override fun getAllCombo(idx: Int) = try {
        noteNumber.split(",")[idx].toInt()
    } catch (e: Exception) {
        0
    }

    override val time: Int get() = songTime

    override val songBpm: Double get() = bpm

    override val region: Int get() = 0

    /**
     * Reads one character per index as a digit, then A–Z, then a–z. So '7' gives 7 and 'B' gives
     * 0x42-0x37=11. An index past the end gives 0.
     */
    override fun getHard(idx: Int) = try {
        when (level[idx].toInt()) {
            in 0x30..0x39 -> level[idx].toInt() - 0x30
            in 0x41..0x5A -> level[idx].toInt() - 0x37
            in 0x61..0x7A -> level[idx].toInt() - 0x3d
            else -> level[idx].toInt() - 0x43
        }
    } catch (e: Exception) {
        0
    }

    override val isLocal get() = false

    override val isIxlalor get() = true

    override val isLegacy get() = false

    override val isOfficial get() = false

    override val style get() = 0

    override val ID: Int get() = songID

    open fun isHide() = false

    open fun isLevelReward() = false

    open fun isReward() = false

    companion object {
        const val MROCK_NAME = "mrock_song_tovan_v2.json"
    }
}
