/*
 * Defines the common shape of a playable song, whose subclasses supply the metadata and the
 * per-chart combo and level values, and derives from them the display strings, the on-disk chart
 * paths and the MIME type. Chart files live under filesDir/song/<songPath>/, named songPath plus
 * an extension chosen by chart index and song kind. Ordering and equality both depend on the kind
 * flags, but local songs are identified by ID alone.
 */
package ixlalor.rhythmmasterplus.data

import android.content.Context
import com.google.gson.annotations.Expose
import ixlalor.rhythmmasterplus.StringIds
import java.io.File
import java.util.Locale
import java.util.Objects
import kotlin.math.round

abstract class Song : Comparable<Song> {

    abstract val ID: Int

    abstract val name: String

    abstract val songArtist: String

    abstract val songBpm: Double

    abstract val time: Int

    abstract val region: Int

    abstract val style: Int

    abstract fun getAllCombo(index: Int): Int

    abstract fun getHard(index: Int): Int

    abstract val isOfficial: Boolean

    abstract val isLegacy: Boolean

    abstract val isIxlalor: Boolean

    abstract val isLocal: Boolean

    /**
     * Only compareTo reads this flag; equals and hashCode ignore it, so two equal songs can still
     * sort apart.
     */
    @Expose(deserialize = false, serialize = false)
    var newSong = false

    abstract val songPath: String

    /**
     * BPM is rounded to a whole number and time is split into minutes and seconds: 127.6 BPM over
     * 125 seconds gives "BPM: 128  |  02:05".
     */
    val bpt: String get() = String.format(
        Locale.getDefault(),
        "BPM: %d  |  %02d:%02d",
        round(songBpm).toInt(),
        time / 60,
        time % 60
    )

    fun getCbt(index: Int, context: Context): String = context.getString(
        `StringIds`.cbt_format,
        getAllCombo(index),
        round(songBpm).toInt(),
        time / 60,
        time % 60
    )

    /**
     * A level of 0 counts as no level and gives an empty string.
     */
    fun getHardLevel(index: Int, context: Context) = if (getHard(index) == 0) ""
        else context.getString(`StringIds`.level_suffix, getHard(index))

    fun getDirPath(context: Context) = File(
        context.filesDir,
        "song/$songPath",
    ).path

    /**
     * The key count and difficulty as the maker names its charts: index 7 gives "_5k_hd.rmp" for
     * official songs and "_5k_hd.imd.json" for all others.
     */
    fun getRmpExt(index: Int) = "_${KeyModeLabels.label(index)}.${if (isOfficial) "rmp" else "imd.json"}"

    /**
     * With songPath "abc" and ext "_x", this resolves to filesDir/song/abc/abc_x, inside the
     * folder that getDirPath returns.
     */
    fun getFile(context: Context, ext: String) = File(
        context.filesDir,
        "song/$songPath/$songPath$ext"
    )
    
    fun getRmpFile(context: Context, index: Int) = getFile(context, getRmpExt(index))

    /**
     * Legacy charts are typed as JSON, and all others with the RealAudio plugin MIME type.
     */
    val rmpMime get() = if (isLegacy) "application/json" else "audio/x-pn-realaudio-plugin"

    /**
     * New songs sort first, then by ascending ID. Ties are broken by official, legacy, ixlalor and
     * then local songs going first, and last by songPath.
     */
    override fun compareTo(other: Song): Int {
        if (newSong != other.newSong)
            return if (newSong) -1
            else 1

        if (ID != other.ID)
            return ID - other.ID

        if (isOfficial != other.isOfficial)
            return if (isOfficial) -1
            else 1

        if (isLegacy != other.isLegacy)
            return if (isLegacy) -1
            else 1

        if (isIxlalor != other.isIxlalor)
            return if (isIxlalor) -1
            else 1

        if (isLocal != other.isLocal)
            return if (isLocal) -1
            else 1

        return songPath.compareTo(other.songPath)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return when (other) {
            is Song -> {
                // A local song equals only another local song with the same ID, whatever its path
                // or other flags; hashCode uses the same fields, so the two stay consistent.
                if (isLocal)
                    other.isLocal && other.ID == ID
                else
                    ID == other.ID && other.songPath == songPath && other.isOfficial == isOfficial && other.isLegacy == isLegacy && other.isIxlalor == isIxlalor && other.isLocal == isLocal
            }

            else -> super.equals(other)
        }
    }

    override fun hashCode() = if (isLocal) Objects.hash(ID, isLocal) else Objects.hash(ID, songPath, isOfficial, isLegacy, isIxlalor, isLocal)

    companion object {
        @JvmField
        val dfs = arrayOf("ez", "nm", "hd", "mx", "sp")

        // Chart code used in the chart file name for the given difficulty index
        fun difficultyCode(index: Int): String = dfs[index % dfs.size]
    }

}
