/*
 * Builds an official song from a table row whose fields are all strings, parsing each one to its
 * typed value at construction. Unparseable numbers fall back to 0 and flags to false, so a bad row
 * still yields a usable song. Only the ID, name, artist, BPM, time, region, style, path, pattern
 * designer, the 15 difficulty levels and the combo counts are kept.
 */
package ixlalor.rhythmmasterplus.data

class StringSong(songInfoString: SongInfoString) : Song() {

    private val songId: Short
    private val songName: String
    override val ID: Int get() = songId.toInt()
    override val name get() = songName
    override val songArtist: String
    /**
     * bpm is parsed as an integer, so songBpm is always a whole number.
     */
    override val songBpm: Double get() = bpm.toDouble()
    override val time: Int
    override val region: Int
    override val style: Int
    override val isOfficial get() = true
    override val isLegacy get() = false
    override val isIxlalor get() = false
    override val isLocal get() = false

    private val bpm: Int
    private val difficulties: IntArray
    private val allCombos: IntArray

    override val songPath: String
    val patternDesigner: String

    init {
        val tableVersion = songInfoString.tableVersion

        songId = songInfoString.songID.toIntOrNull()?.toShort() ?: 0
        val versionId = songInfoString.version.toIntOrNull() ?: 0
        songName = songInfoString.songName
        songPath = songInfoString.path
        songArtist = songInfoString.artist
        val composer = songInfoString.composer
        val songLength = songInfoString.songTime.toDoubleOrNull()
        time = songInfoString.gameTime.toIntOrNull() ?: 0
        region = songInfoString.region.toIntOrNull() ?: 0
        style = songInfoString.style.toIntOrNull() ?: 0
        val newSong = flag(songInfoString.isNew)
        val hotSong = flag(songInfoString.isHot)
        val recommendSong = flag(songInfoString.isRecommend)
        bpm = songInfoString.bpm?.toIntOrNull() ?: 0
        val open = flag(songInfoString.isOpen)
        val canBuy = flag(songInfoString.canBuy)
        val orderIndex = songInfoString.orderIndex.toIntOrNull()
        val free = flag(songInfoString.isFree)
        val songPkg = flag(songInfoString.songPkg)
        val freeBeginTime = songInfoString.freeBeginTime
        val freeEndTime = songInfoString.freeEndTime
        // Levels are copied into 15 slots by index, matching the index passed to getHard.
        difficulties = IntArray(15).apply {
            for (i in 0 until 15)
                this[i] = songInfoString.diffByIndex(i)
        }
        val price = songInfoString.price.toIntOrNull()
        // Entries that fail to parse are dropped, which shifts later counts down: "500, x, 800"
        // becomes [500, 800], so index 1 reads 800.
        allCombos = songInfoString.noteNumber.split(",").mapNotNull { it.trim().toIntOrNull() }.toIntArray()
        val productId = songInfoString.productID
        val vipFlag = songInfoString.vipFlag.toIntOrNull()
        val isHide = flag(songInfoString.isHide)
        val isReward = flag(songInfoString.isReward)
        val isLevelReward = flag(songInfoString.isLevelReward)
        val isVIP = flag(songInfoString.isVIP)
        val itemType = songInfoString.typeMark.toIntOrNull()
        patternDesigner = songInfoString.patternDesigner
    }

    /**
     * Indices beyond the parsed counts give 0 instead of throwing.
     */
    override fun getAllCombo(index: Int) = if(index in allCombos.indices) allCombos[index] else 0

    override fun getHard(index: Int) = if(index in difficulties.indices) difficulties[index] else 0

    /**
     * A table flag is set when it reads "1", "true" or a non-zero "0x" hex number; blank is unset.
     */
    private fun flag(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        val token = value.trim()
        if (token.toIntOrNull() == 1 || token.equals("true", ignoreCase = true)) return true
        // The text after "0x" is read as hex: "0x1F" is 31 and set, while "0x" or "0xZZ" fail to
        // parse, count as 0 and are unset. Any other value, such as "2", is unset.
        return token.startsWith("0x", ignoreCase = true) && (token.substring(2).toIntOrNull(16) ?: 0) != 0
    }

}
