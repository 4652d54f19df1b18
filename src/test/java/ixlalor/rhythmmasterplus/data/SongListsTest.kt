/*
 * Checks the three song-list sources. The official table is a zip whose entry lines are sealed
 * with the pass derived from version.json's hash. The community list is plain JSON. The local list
 * is the Gson list the maker writes. `tableLine` builds one sealed table line in the layer order
 * the loader undoes: decode, decrypt, decode, inflate. All files live in the Robolectric app's
 * filesDir, and each test checks parsed IDs, levels, combos and flags.
 */
package ixlalor.rhythmmasterplus.data

import com.google.gson.Gson
import ixlalor.rhythmmasterplus.codec.RmpCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** One table entry as the server stores it: deflated, encoded, encrypted, encoded. */
internal fun tableLine(json: String, pass: String): String {
    // The JSON is compressed with the standard deflate loop before the two rounds of encoding.
    val out = ByteArrayOutputStream()
    Deflater().run {
        setInput(json.toByteArray()); finish()
        val buf = ByteArray(4096)
        while (!finished()) out.write(buf, 0, deflate(buf))
        end()
    }
    val inner = RmpCodec.encode(out.toByteArray())
    // encrypt returns a nullable result; !! makes a failed seal throw here rather than write a
    // broken line.
    return RmpCodec.encode(RmpCodec.encrypt(inner.toByteArray(), pass.toByteArray())!!)
}

@RunWith(RobolectricTestRunner::class)
class SongListsTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun officialTableIsReadFromTheZip() {
        // The hash "h1" here must match the hash the table line below is sealed with.
        File(ctx.filesDir, "version.json").writeText("""{"version":3,"hash":"h1","current":3}""")
        val rows = """[{"m_ushSongID":"12","m_szSongName":"Demo","m_szPath":"demo","m_szArtist":"A",
            "m_iGameTime":"125","m_szBPM":"128","m_ush5KeyHard":"9","m_szNoteNumber":"1,2,3,4,5,6,7,480",
            "m_ucIsNew":"0x1","m_szPatternDesigner":"P"},{"m_ushSongID":"13","m_szPath":"two"}]"""
        // Another entry comes first, so the loader must pick mrock_song_client.json by name.
        ZipOutputStream(File(ctx.filesDir, "TableEncV2.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("other.json")); zip.write("x\n".toByteArray())
            zip.putNextEntry(ZipEntry("mrock_song_client.json"))
            // The line ends with a newline, as the loader reads the entry line by line.
            zip.write((tableLine(rows, Version().apply { hash = "h1" }.tablePass) + "\n").toByteArray())
        }
        val songs = ChartDifficulty.loadSongInfos(ctx)
        // The second row has only an ID and a path, yet still counts as a song.
        assertEquals(2, songs.size)
        val song = songs[0] as StringSong
        // The numeric fields are stored as strings. getAllCombo(7) is the eighth value of
        // m_szNoteNumber, 480, and getHard(8) has no field, so it gives 0.
        assertEquals(listOf(12, 125, 9, 480, 0), listOf(song.ID, song.time, song.getHard(7), song.getAllCombo(7), song.getHard(8)))
        // 125 seconds of game time reads as 02:05.
        assertEquals("Demo|demo|P|BPM: 128  |  02:05", "${song.name}|${song.songPath}|${song.patternDesigner}|${song.bpt}")
        assertTrue(song.isOfficial)
        // A table keyed with another hash is not read.
        File(ctx.filesDir, "version.json").writeText("""{"version":3,"hash":"h2","current":3}""")
        // A different hash gives a different pass, so the line does not decrypt and no song is
        // read, with no exception.
        assertEquals(0, ChartDifficulty.loadSongInfos(ctx).size)
    }

    @Test
    fun communityListIsParsed() {
        File(ctx.filesDir, "mrock_song_ixlalor_v2.json").writeText(
            """[{"songID":7,"songName":"Com","path":"com","artist":"B","songTime":90,"bpm":150.5,"level":"00A00z","noteNumber":"0,0,300"}]"""
        )
        val song = SongLoader.loadIxlalorSongs(ctx).single()
        // getAllCombo(9) lies past the three note counts and gives 0.
        assertEquals(listOf(7, 90, 10, 61, 300, 0), listOf(song.ID, song.time, song.getHard(2), song.getHard(5), song.getAllCombo(2), song.getAllCombo(9)))
        assertEquals("Com|com|B", "${song.name}|${song.songPath}|${song.songArtist}")
        assertTrue(song.isIxlalor && !song.isLocal)
    }

    @Test
    fun localListIsSeededThenReadAsTheMakerWritesIt() {
        val file = File(ctx.filesDir, "mrock_song_local.json")
        // Deleting the file first makes the loader create it holding "[]" and return no songs.
        file.delete()
        assertEquals(0, LocalSongLoader.loadLocalSongs(ctx).size)
        assertEquals("[]", file.readText())
        // The maker writes a Gson list of SongInfoLocal, levels one character per slot.
        val entry = SongInfoLocal().apply {
            songID = 90001; path = "mine"; songName = "Mine"; artist = "Me"; bpm = 100.0; songTime = 61
            level = "0000000Z0000000"; noteNumber = "0,0,0,0,0,0,0,42,0,0,0,0,0,0,0"
        }
        file.writeText(Gson().toJson(listOf(entry)))
        val song = LocalSongLoader.loadLocalSongs(ctx).single()
        assertEquals(listOf(90001, 35, 42), listOf(song.ID, song.getHard(7), song.getAllCombo(7)))
        // The loaded song equals the written entry.
        assertEquals(entry, song)
        // Local songs are equal by ID alone, so a set holds one of them whatever the path.
        assertEquals(1, hashSetOf<Song>(song, SongInfoLocal().apply { songID = 90001; path = "moved" }).size)
        assertTrue(song.isLocal && !song.isIxlalor)
        // A local song's chart file for mode 7 takes the _5k_hd stem with the .imd.json suffix.
        assertEquals("mine_5k_hd.imd.json", song.getRmpFile(ctx, 7).name)
    }
}
