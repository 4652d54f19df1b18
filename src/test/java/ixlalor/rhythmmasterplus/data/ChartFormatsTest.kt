/*
 * Checks the three forms an Rmp chart can be saved in (keyed .rmp text, .imd.json and binary
 * .imd), and that RmpUtil.loadRmp reads them back with the same toString. It also checks the load
 * errors for broken files. Every test builds the same four-note chart with `chart()` and writes it
 * under the Robolectric app's filesDir. `loadError` turns a thrown RmpLoadException into its
 * message, and returns null when loading succeeds. The RmpCodec test checks the encode/encrypt
 * layers the .rmp format is built from.
 */
package ixlalor.rhythmmasterplus.data

import ixlalor.rhythmmasterplus.codec.RmpCodec
import ixlalor.rhythmmasterplus.util.RmpUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ChartFormatsTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * The tracks Track(3)..Track(6) sit at indices 0..3. The notes are: a tap on track 0, a 500 ms
     * hold on track 1, an attr-3 note on track 2 sliding to Track(6) at index 3, and an attr-4
     * end-marked note on track 3.
     */
    private fun chart() = Rmp().apply {
        tempo = 120.0
        tracks = arrayListOf(Track(3), Track(4), Track(5), Track(6))
        addNote(0, 500)
        addNote(1, 1000, attr = 3, timeDur = 500)
        addNote(2, 1500, attr = 3, toTrack = 6)
        addNote(3, 1500, attr = 4, isEnd = 1)
        // Note times are given in ms; time2tick needs the tempo set above, and fixRmp runs on the
        // ticked chart before it is written.
        time2tick()
        fixRmp()
    }

    /**
     * Creates the parent folders, since paths such as song/demo do not exist yet.
     */
    private fun write(file: File, action: (java.io.OutputStream) -> Unit) = file.apply {
        parentFile!!.mkdirs()
        outputStream().use(action)
    }

    private fun loadError(file: File): String? =
        try {
            RmpUtil.loadRmp(file)
            null
        } catch (e: RmpUtil.RmpLoadException) {
            e.message
        }

    @Test
    fun rmpSavedUnderTheMakersNameIsFoundAndReadBack() {
        val song = StringSong(SongInfoString().apply { path = "demo" })
        val rmp = chart()
        // The maker names the chart <path>_<k>k_<diff> and keys the .rmp with that name.
        val saved = File(ctx.filesDir, "song/demo/demo_${KeyModeLabels.label(7)}.rmp")
        write(saved) { rmp.writeRmp(it, "demo_5k_hd") }
        // The stem of the file getRmpFile picks for mode 7 must match the key passed to writeRmp.
        assertEquals(saved, song.getRmpFile(ctx, 7))
        // The encoded text holds no line breaks, so a saved .rmp is a single line.
        assertEquals(1, saved.readLines().size)
        assertEquals(rmp.toString(), RmpUtil.loadRmp(saved).toString())
    }

    @Test
    fun imdJsonIsReadBackAsPlainJson() {
        val song = SongInfoIxlalor("demo")
        val rmp = chart()
        // For a community song, mode 2 maps to the _4k_hd name with the .imd.json suffix.
        val saved = write(song.getRmpFile(ctx, 2)) { rmp.writeImdJson(it) }
        assertEquals("demo_4k_hd.imd.json", saved.name)
        assertEquals(rmp.toString(), RmpUtil.loadRmp(saved).toString())
    }

    @Test
    fun imdHoldsDurationBeatsAndNotes() {
        val rmp = chart()
        val bytes = ByteArrayOutputStream().also { rmp.writeImd(it) }.toByteArray()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Header: the duration as int, then the beat count, then that many 12-byte beat entries.
        assertEquals(rmp.durationTime, buf.int)
        val beats = buf.int
        // ceil rounds any partial unit up, so the last notes still get a beat entry.
        assertEquals(Math.ceil(rmp.durationTime / rmp.tempo).toInt(), beats)
        // The second beat entry starts at offset 8+12: an int time and then a double tempo. At 120
        // a beat lasts 500 ms, so the second beat starts at 500.
        assertEquals(500, buf.getInt(8 + 12))
        assertEquals(120.0, buf.getDouble(8 + 12 + 4), 0.0)
        // Two bytes after the beat table are skipped, then the note count is read.
        buf.position(8 + beats * 12 + 2)
        assertEquals(4, buf.int)
        // Notes in tick order: type, 0, time, track, then slide offset or hold length.
        val notes = List(4) { IntArray(4).also { n -> n[0] = buf.get().toInt() and 0xff; buf.get(); n[1] = buf.int; n[2] = buf.get().toInt(); n[3] = buf.int } }
        assertArrayEquals(intArrayOf(0, 500, 0, 0), notes[0])
        assertArrayEquals(intArrayOf(98, 1000, 1, 500), notes[1])
        // The slide from track 2 to track 3 stores the lane difference, 1.
        assertArrayEquals(intArrayOf(97, 1500, 2, 1), notes[2])
        assertArrayEquals(intArrayOf(161, 1500, 3, 0), notes[3])
        // No bytes may remain, so the total length is exactly 8 + beats*12 + 2 + 4 + 4*11.
        assertFalse(buf.hasRemaining())
    }

    @Test
    fun codecRoundTripsAndRefusesAWrongKey() {
        // A fixed seed keeps the 3000 random bytes the same on every run.
        val bytes = Random(7).nextBytes(3000)
        val text = RmpCodec.encode(bytes)
        assertFalse(text.contains('\n'))
        assertArrayEquals(bytes, RmpCodec.decode(text))
        // The text mixes multibyte UTF-8 and ASCII to check that decrypt returns the exact string;
        // encrypt's nullable result is asserted non-null.
        val sealed = RmpCodec.encode(RmpCodec.encrypt("谱面 chart".toByteArray(), "key1".toByteArray())!!)
        assertEquals("谱面 chart", RmpCodec.decrypt(sealed, "key1"))
        // A wrong key yields null rather than an exception.
        assertNull(RmpCodec.decrypt(sealed, "key2"))
    }

    @Test
    fun brokenChartsThrowTheLoadError() {
        val dir = File(ctx.filesDir, "broken").apply { mkdirs() }
        // Each message ends with the file name. The cases are: missing file, failed decryption,
        // empty or malformed content, and failed decompression.
        assertEquals("谱面文件不存在: none.rmp", loadError(File(dir, "none.rmp")))
        // An empty .rmp fails at decryption, but an empty .imd.json is not decrypted, so it fails
        // at parsing instead.
        assertEquals("谱面解密失败: empty.rmp", loadError(write(File(dir, "empty.rmp")) {}))
        assertEquals("谱面内容为空或格式错误: empty.imd.json", loadError(write(File(dir, "empty.imd.json")) {}))
        // A chart renamed after saving no longer matches its key.
        val renamed = write(File(dir, "other.rmp")) { chart().writeRmp(it, "demo") }
        assertEquals("谱面解密失败: other.rmp", loadError(renamed))
        // Decrypts, but the zlib stream inside is cut short.
        val deflated = ByteArrayOutputStream().also { out ->
            Deflater().run {
                // finish() marks the end of the input; deflate is then called until finished(),
                // and end() frees the deflater's native memory.
                setInput(chart().toString().toByteArray()); finish()
                val buf = ByteArray(4096)
                while (!finished()) out.write(buf, 0, deflate(buf))
                end()
            }
        }.toByteArray()
        // Only half of the compressed bytes are kept. They pass through the same layers as an
        // .rmp: encode, encrypt, encode.
        val cut = RmpCodec.encode(deflated.copyOf(deflated.size / 2))
        val truncated = write(File(dir, "cut.rmp")) {
            // The key ends with the file's stem "cut", so decryption succeeds and only inflating
            // fails.
            it.write(RmpCodec.encode(RmpCodec.encrypt(cut.toByteArray(), "RMP4TT3RNcut".toByteArray())!!).toByteArray())
        }
        assertEquals("谱面解压失败: cut.rmp", loadError(truncated))
    }
}
