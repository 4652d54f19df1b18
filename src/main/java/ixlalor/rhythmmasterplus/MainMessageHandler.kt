/*
 * Handles the main activity's handler messages: one message builds the song list, and five others
 * each play a sound effect through the shared SoundPool. The song-list path parses a fixed-layout
 * binary resource record by record into LegacySongInfo objects, then adds them to the adapter's
 * list and sorts it. It then loads the cached song table and the Ixlalor list, each only if its
 * file exists, and hands each to a downloader request through a callback object. The legacy list
 * is in place and loading is switched off before either request starts.
 */
package ixlalor.rhythmmasterplus

import android.media.SoundPool
import ixlalor.rhythmmasterplus.util.logError
import android.os.Handler
import android.os.Message
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.data.ChartDifficulty
import ixlalor.rhythmmasterplus.data.LegacySongInfo
import ixlalor.rhythmmasterplus.data.SongLoader
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.Version
import ixlalor.rhythmmasterplus.util.CallbackHolder
import java.io.File
import java.io.FileReader
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/**
 * Handler callback of the main activity. Message 9021 builds the song list; messages
 * 9022-9026 each play one of five sound effects.
 */
class MainMessageHandler(
    val activity: MainActivity,
    val soundPool: SoundPool,
    val sfxFirst: Int,
    val sfxSecond: Int,
    val sfxThird: Int,
    val sfxFourth: Int,
    val sfxFifth: Int
) : Handler.Callback {
    /**
     * 9021 reads the bundled legacy song table, adds it to the adapter, then starts the
     * version table and Ixlalor song list downloads. Always returns true.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            9021 -> {
                val adapter = activity.songsAdapter
                val legacySongs = ArrayList<LegacySongInfo>()
                var length: Double
                var bpm: Double
                var hards: IntArray
                var lengthText: String
                var songName: String
                var songPath: String
                var artist: String
                var allCombos: IntArray
                // Declared outside the try so the finally block can close it whichever step fails.
                var stream: java.io.InputStream? = null
                try {
                    stream = activity.getResources().openRawResource(RawResIds.mrock_song_client_legacy)
                    val buf = ByteArray(256)
                    // The first 136 bytes come before the first record and are skipped unread.
                    stream.skip(128)
                    stream.skip(8)
                    // Each record is at least 830 bytes long
                    while (stream.available() >= 830) {
                        // Reads the two id bytes into buf[0] and buf[1].
                        stream.read(buf, 0, 2)
                        // Copying the first byte after the second lets a big-endian getShort at
                        // offset 1 read the pair little-endian: bytes 0x34 0x12 give songId 0x1234.
                        buf[2] = buf[0]
                        val b = ByteBuffer.wrap(buf, 1, 2)
                        val songId = b.getShort()
                        stream.skip(4)
                        stream.read(buf, 0, 64)
                        // Each text field is a fixed-width slot, and only the bytes before the
                        // index found by ChartDifficulty.findNulTerminator are decoded as UTF-8.
                        songName = String(buf, 0, ChartDifficulty.findNulTerminator(buf), StandardCharsets.UTF_8)
                        stream.read(buf, 0, 64)
                        songPath = String(buf, 0, ChartDifficulty.findNulTerminator(buf), StandardCharsets.UTF_8)
                        stream.read(buf, 0, 128)
                        artist = String(buf, 0, ChartDifficulty.findNulTerminator(buf), StandardCharsets.UTF_8)
                        stream.read(buf, 0, 64)
                        lengthText = String(buf, 0, ChartDifficulty.findNulTerminator(buf), StandardCharsets.UTF_8)
                        // lengthText must parse as a number, or the whole loop ends. Its value times
                        // 1440 is stored, so 2.5 becomes 3600.
                        length = java.lang.Double.parseDouble(lengthText)
                        stream.read(buf, 0, 4)
                        // The second read overwrites the first, so only these four bytes become region.
                        stream.read(buf, 0, 4)
                        // Little-endian 32-bit values
                        var region = 0
                        // Byte i is shifted left by 8·i, so bytes 0x10 0x27 0x00 0x00 give 0x2710
                        // = 10000.
                        for (i in 0..3) {
                            region += ((buf[i].toInt() and 0xFF) shl (i * 8))
                        }
                        stream.read(buf, 0, 4)
                        var style = 0
                        for (i in 0..3) {
                            style += ((buf[i].toInt() and 0xFF) shl (i * 8))
                        }
                        stream.skip(6)
                        stream.read(buf, 0, 64)
                        // The bpm slot must also parse as a number, or the loop ends here just as
                        // it does for the length.
                        bpm = java.lang.Double.parseDouble(String(buf, 0, ChartDifficulty.findNulTerminator(buf), StandardCharsets.UTF_8))
                        stream.skip(137)
                        // Each of the nine values takes two bytes, but only the first is kept,
                        // unsigned, so each value is 0 to 255.
                        hards = IntArray(9)
                        for (j in 0..8) {
                            stream.read(buf, 0, 2)
                            hards[j] = buf[0].toInt() and 0xFF
                        }
                        stream.skip(4)
                        stream.read(buf, 0, 255)
                        val allComboText = String(buf, 0, ChartDifficulty.findNulTerminator(buf), StandardCharsets.UTF_8)
                        // The text is split on both '.' and ','. For example, "120,340.560" gives
                        // [120, 340, 560], and the array has as many entries as there are pieces.
                        // If any piece is not an integer, including an empty piece from empty
                        // text, nine zeros are used instead.
                        allCombos = try {
                            Regex("[.,]").split(allComboText, 0).map { it.toInt() }.toIntArray()
                        } catch (m: Exception) {
                            IntArray(9)
                        }
                        stream.skip(8)
                        // length is scaled by 1440 and truncated toward zero, so 0.0004 gives 0.
                        legacySongs.add(LegacySongInfo(
                            songId, songName, songPath, artist, bpm,
                            (length * 1440).toInt(), region, style, hards, allCombos
                        ))
                    }
                    stream.close()
                } catch (m: Exception) {
                    logError(m)
                } finally {
                    // A record that fails to parse ends the loop above without its close.
                    stream?.close()
                }
                val metadata = legacySongs.toTypedArray<Song>()
                val songs = adapter.songInfoList
                // Legacy songs are added to whatever the list already holds, and then the whole
                // list is sorted by Song's natural order.
                songs.addAll(metadata)
                songs.sort()
                activity.searchDialog.setLoading(false)
                var version: Version
                try {
                    val gson = Gson()
                    // A missing or unreadable version.json falls back to a default Version.
                    version = FileReader(File(activity.getFilesDir(), "version.json")).use { gson.fromJson(it, Version::class.java) }
                } catch (m: Exception) {
                    version = Version()
                }
                var songInfos: Array<Song>
                // The cached song table is loaded only when both version.json and TableEncV2.zip
                // exist. Otherwise an empty array goes to the reload callback.
                if (File(activity.getFilesDir(), "version.json").exists()) {
                    if (File(activity.getFilesDir(), "/TableEncV2.zip").exists()) {
                        songInfos = ChartDifficulty.loadSongInfos(activity)
                    } else {
                        songInfos = emptyArray<Song>()
                    }
                } else {
                    songInfos = emptyArray<Song>()
                }
                val downloader = activity.downloader
                downloader.getTable(SongListReloadCallback(activity, version, songInfos))

                var songInfosIxlalor: Array<Song>
                // If the Ixlalor list file is present it is parsed now; a parse failure gives an
                // empty list rather than ending the handler.
                songInfosIxlalor = if (File(activity.getFilesDir(), "mrock_song_ixlalor_v2.json").exists()) {
                    try {
                        SongLoader.loadIxlalorSongs(activity)
                    } catch (m: Exception) {
                        emptyArray<Song>()
                    }
                } else {
                    emptyArray<Song>()
                }
                val ixlalorListPath = File(activity.getFilesDir(), "mrock_song_ixlalor_v2.json").path
                val callbacks = CallbackHolder()
                // The init callback works on the holder before the holder is handed to
                // downloadFile. The downloaded list is written to the same path the cached one was
                // read from.
                SongListInitCallback(activity, songInfosIxlalor).invoke(callbacks)
                downloader.downloadFile("files/mrock_song_ixlalor_v2.json", ixlalorListPath, callbacks)
            }
            // The ids do not map in order: 9022 plays sfxFourth and 9024 plays sfxFirst. Each
            // sound plays at full volume on both channels, with priority 0, no loop and normal
            // rate.
            9022 -> soundPool.play(sfxFourth, 1f, 1f, 0, 0, 1f)
            9023 -> soundPool.play(sfxThird, 1f, 1f, 0, 0, 1f)
            9024 -> soundPool.play(sfxFirst, 1f, 1f, 0, 0, 1f)
            9025 -> soundPool.play(sfxSecond, 1f, 1f, 0, 0, 1f)
            9026 -> soundPool.play(sfxFifth, 1f, 1f, 0, 0, 1f)
        }
        // Returning true marks every message as handled, including ids not listed above.
        return true
    }
}
