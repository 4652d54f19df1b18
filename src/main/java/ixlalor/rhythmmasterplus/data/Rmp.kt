package ixlalor.rhythmmasterplus.data

import ixlalor.rhythmmasterplus.codec.RmpCodec
import com.google.gson.annotations.SerializedName
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.zip.Deflater
import kotlin.math.ceil
import java.lang.Math.rint

/**
 * Rhythmmaster Plus data
 */

class Rmp {
    var signature: String = "BNDQ"

    var version: String = "1.3.0"

    var tempo: Double = 0.0

    var duration = 0

    @SerializedName("durationtime")
    var durationTime = 0

    var tracks = arrayListOf<Track>()

    /** Writes [value] as 4 little-endian bytes. */
    private fun writeToOutputStream(value: Int, outputStream: OutputStream) {
        // The low byte is written first.
        for (shift in 0 until 32 step 8)
            outputStream.write(value shr shift and 0xff)
    }

    /** Writes the bits of [value] as 8 little-endian bytes. */
    private fun writeToOutputStream(value: Double, outputStream: OutputStream) {
        val bits = value.toBits()
        for (shift in 0 until 64 step 8)
            outputStream.write((bits shr shift and 0xffL).toInt())
    }

    /**
     * Transform all [Note.time] to [Note.tick], and sort all loaded notes.
     */
    fun time2tick() {
        val allNotes = arrayListOf<Note>()
        // Ticks per ms, so a beat is always 48 ticks: at tempo 120, 500 ms gives 120 / 1250 * 500
        // = 48.
        val tickFactor = tempo / 1250
        forEachAllNotes { note ->
            if (note.attr != 0) {
                note.tick = rint(note.time * tickFactor).toInt()
                note.dur = rint(note.timeDur * tickFactor).toInt()
                var current: Note? = note
                // Each link of a chain takes its tick from the link before it when that link has
                // no timeDur; otherwise it takes its own time, and the previous link's dur becomes
                // the gap between them.
                while (current!!.next != null) {
                    if (current.timeDur == 0) {
                        current.next!!.tick = current.tick
                        current.next!!.dur = rint(current.next!!.timeDur * tickFactor).toInt()
                    } else {
                        current.next!!.tick = rint(current.next!!.time * tickFactor).toInt()
                        current.next!!.dur = 0
                        current.dur = current.next!!.tick - current.tick // Fixed length
                    }
                    current = current.next
                }
            } else
                note.tick = rint(note.time * tickFactor).toInt()
            if (note.attr > 0 && note.timeDur > 0)
                note.toTrack = note.track + 3
            allNotes.add(note)
        }
        // idx is renumbered over all tracks in sorted order, not per track.
        allNotes.sort()
        allNotes.forEachIndexed { i, note ->
            note.idx = i
        }
    }

    /**
     * Normalize the chart.
     * Fills missing durations and times, drops tracks outside 3..8,
     * sets [Note.toTrack] and the index of [Note]s in the same track, and links long notes.
     */
    fun fixRmp() {
        sanitize()
        if (durationTime == 0) {
            if (duration == 0)
                duration = tracks.filter { it.note.isNotEmpty() }.maxOfOrNull { track ->
                    track.note.maxOf { note ->
                        note.tick + note.dur
                    }
                } ?: 0
            // Duration ticks become ms, clamped, plus a 200 ms tail. For example, 480 ticks at
            // tempo 120 give 5000 ms, stored as 5200.
            durationTime = (duration * 1250 / tempo).toInt().coerceIn(0, MAX_DURATION_TIME) + 200
        }
        // After this filter and sort, a track's list index plus 3 equals its track number, which
        // is how toTrack is encoded.
        tracks.removeIf {
            it.track < 3 || it.track > 8
        }
        tracks.sortBy {
            it.track
        }
        tracks.forEachIndexed { trkIdx, track ->
            track.note.forEachIndexed { noteIdx, note ->
                if (note.time == 0)
                    note.time = rint(note.tick * 1250 / tempo).toInt()
                if (note.timeDur == 0 && note.dur > 0)
                    note.timeDur = rint(note.dur * 1250 / tempo).toInt()
                note.track = trkIdx
                note.idx = noteIdx
                if (note.attr > 0) {
                    if (note.toTrack == 0)
                        note.toTrack = trkIdx + 3
                    // A note whose toTrack points to another track is a slide and keeps no
                    // duration.
                    if (note.track + 3 != note.toTrack) {
                        note.dur = 0
                        note.timeDur = 0
                    }
                } else {
                    note.toTrack = 0
                }
            }
        }
        // Linking runs only after every note has its final track and idx, because next() looks
        // notes up by those values.
        tracks.forEach { track ->
            track.note.forEach { note ->
                if (note.attr > 0 && note.isEnd == 0)
                    next(note)?.also { next ->
                        note.next = next
                        next.prev = note
                    }
            }
        }
    }

    /** Adds a note to its track, kept in time order. */
    fun addNote(track: Int, time: Int, attr: Int = 0, timeDur: Int = 0, toTrack: Int = if (attr == 0) 0 else track + 3, isEnd: Int = 0): Note = Note().also {
        it.track = track
        it.time = time
        it.attr = attr
        it.timeDur = timeDur
        it.toTrack = toTrack
        it.isEnd = isEnd
        addNoteIndex(it)
    }

    /** Inserts [note] into its track after all notes with an earlier time. */
    private fun addNoteIndex(note: Note) = this.tracks[note.track].note.add(this.tracks[note.track].note.count {
        it.time < note.time
    }, note)

    /** Removes every note of the long note starting at [note]. */
    fun removeNote(note: Note) = forEachLongNote(note) {
        tracks[it.track].note.remove(it)
    }

    private fun next(note: Note, start: Int = note.idx): Note? {
        if (note.attr == 0 || note.isEnd > 0) return null
        // Long-press next
        if (note.dur > 0) {
            return this.tracks.size.takeIf { size -> note.track in 0 until size }?.let {
                val track = this.tracks[note.track]
                (start until track.note.size).find { i ->
                    track.note[i].tick == note.tick + note.dur
                }?.let { i ->
                    track.note[i].takeIf { n -> n != note }
                }
            }
        } else if (note.toTrack >= 3 && note.toTrack - 3 < this.tracks.size) {
            // Next note on the target track at the same tick
            val track = this.tracks[note.toTrack - 3]
            for (i in track.note.indices) {
                if (track.note[i].tick == note.tick) {
                    return track.note[i].takeIf { n -> n != note }
                }
            }
        }
        return null
    }

    /** Calls [action] for every note of every track. */
    fun forEachAllNotes(action: (Note) -> Unit) = this.tracks.forEach { track ->
        track.note.forEach(action)
    }

    /** Calls [action] for each note of each track that is visible between [start] and [end]. */
    inline fun forEachInSeen(start: Int = 0, end: Int = this.durationTime, action: (Note) -> Unit) = this.tracks.forEach { track ->
        track.note.forEach floe@ {
            // Inside the labelled lambda only floe@ and the outer forEach label exist, so
            // return@forEach ends the scan of the current track once a note starts after end;
            // notes are expected in time order.
            if (it.time + it.timeDur < start)
                return@floe
            if (it.time > end)
                return@forEach
            action(it)
        }
    }

    /** Calls [action] for each note of each track whose time lies between [start] and [end]. */
    inline fun forEachInTime(start: Int = 0, end: Int = this.durationTime, action: (Note) -> Unit) = this.tracks.forEach { track ->
        track.note.forEach floe@ {
            if (it.time < start)
                return@floe
            if (it.time > end)
                return@forEach
            action(it)
        }
    }

    /** Calls [action] for [note] and each following note of the long note. */
    tailrec fun forEachLongNote(note: Note, action: (Note) -> Unit) {
        action(note)
        forEachLongNote(note.next ?: return, action)
    }

    /** Sets [Note.pan] on up to [count] notes of the long note starting at [note]. */
    tailrec fun pan(note: Note, pan: Int, count: Int) {
        // A negative count never reaches 0, so the whole chain gets the pan.
        if (count == 0)
            return
        note.pan = pan
        pan(note.next ?: return, pan, count - 1)
    }

    /** @return the first note of [track] from [start] whose pan is at least -1 */
    fun getJudgingNote(track: Int, start: Int = 0): Note? {
        if (track >= 0 && track < tracks.size) {
            for (i in start until tracks[track].note.size) {
                // Notes with pan below -1 are skipped.
                if (tracks[track].note[i].pan >= -1)
                    return tracks[track].note[i]
            }
        }
        return null
    }

    /**
     * Keeps the first track for each number 3..keyNum+2 and adds empty tracks where one is
     * missing. Tracks with other numbers are dropped. Does nothing if keyNum is 0 or less.
     */
    fun normalizeForKeys(keyNum: Int) {
        if (keyNum > 0) {
            val tracks: HashMap<Int, Track> = HashMap()
            for (t in this.tracks) {
                if (!tracks.containsKey(t.track)) {
                    tracks[t.track] = t
                }
            }
            this.tracks = ArrayList(keyNum)
            for (i in 0 until keyNum) {
                var t = tracks[i + 3]
                if (t == null) {
                    tracks[i + 3] = Track(i + 3)
                    t = tracks[i + 3]
                }
                t!!.track = i + 3
                for (n in t.note)
                    n.track = i
                this.tracks.add(t)
            }
        }
    }

    /**
     * Writes the chart in IMD format to [output].
     */
    fun writeImd(output: OutputStream) {
        sanitize()
        writeToOutputStream(durationTime, output)
        val per = 60000 / tempo
        // For 5200 ms at tempo 120 this writes 44 entries, each holding its offset in ms and the
        // tempo as an 8-byte double.
        val size = ceil((durationTime / tempo)).toInt().coerceIn(0, MAX_BEATS)
        writeToOutputStream(size, output)
        for (i in 0 until size) {
            writeToOutputStream(rint(i * per).toInt(), output)
            writeToOutputStream(tempo, output)
        }
        output.write(3)
        output.write(3)
        var notes = arrayListOf<Note>()
        for (t in tracks)
            notes.addAll(t.note)
        notes.sort()
        writeToOutputStream(notes.size, output)
        notes.forEach {
            output.write(it.getImdType())
            output.write(0)
            writeToOutputStream(it.time, output)
            output.write(it.track)
            // A slide stores the target index minus the source index (toTrack holds the target
            // plus 3). A held note stores timeDur in ms.
            writeToOutputStream(if (it.attr == 0)
                0
            else if (it.dur == 0)
                it.toTrack - 3 - it.track
            else
                it.timeDur, output)
        }
    }

    /**
     * Writes the chart as json to [output].
     */
    fun writeImdJson(output: OutputStream) {
        output.write(toString().toByteArray())
    }

    /**
     * Writes the chart in RMP format to [output].
     */
    fun writeRmp(output: OutputStream, name: String) {
        val str = toString()
        // The key includes name, so the same name must be used to read the file back.
        val key = "RMP4TT3RN" + name
        // compress
        val compressed = Deflater().run {
            setInput(str.toByteArray())
            finish()
            val stream = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            // Deflate until finished, because the output may exceed one 1024-byte buffer.
            while (!finished()) {
                stream.write(buf, 0, deflate(buf))
            }
            val result = stream.toByteArray()
            stream.close()
            // end() releases the deflater's native memory.
            end()
            result
        }
        val encoded = RmpCodec.encode(compressed)
        // encrypt
        var encrypted: ByteArray? = null
        try {
            encrypted = RmpCodec.encrypt(encoded.toByteArray(Charset.forName("UTF-8")), key.toByteArray(Charset.forName("UTF-8")))
        } catch (e: UnsupportedEncodingException) {
        }
        val result = encrypted?.let { RmpCodec.encode(it) }
        output.write(result!!.toByteArray())
    }

    /** @return the total combo count of all notes. */
    fun calcAllCombo(): Int {
        var ret = 0
        for (t in this.tracks)
            for (i in t.note.indices) {
                // A held note counts one combo per 12 ticks of dur, plus one when attr is 3. For
                // example, dur 48 gives 4.
                ret += if (t.note[i].attr != 0 && t.note[i].dur != 0) {
                    t.note[i].dur / 12 + if (t.note[i].attr == 3) 1 else 0
                } else
                    1
            }
        return ret
    }

    /** @return the maximum score of the chart */
    fun maxScore(): Int {
        val allCombo = calcAllCombo()
        return if (allCombo <= 20) {
            allCombo * 200
        } else if (allCombo <= 50) {
            allCombo * 332 - 2640
        } else if (allCombo <= 100) {
            allCombo * 466 - 9340
        } else {
            allCombo * 600 - 22740
        }
    }

    fun sanitize() {
        // Every tempo division elsewhere relies on this to stay finite.
        if (tempo.isInfinite() || tempo.isNaN() || tempo <= 0) {
            tempo = DEFAULT_TEMPO
        }
        if (duration < 0)
            duration = 0
        if (durationTime < 0)
            durationTime = 0
    }

    /**
     * @return json string
     */
    override fun toString(): String = "{" +
            "\"signature\":" + "\"" + signature + "\"" + "," +
            "\"version\":" + "\"" + version + "\"" + "," +
            "\"tempo\": " + tempo.let {
        // An integral tempo is written without a fraction, so 120.0 becomes 120.
        val i = it.toInt()
        if (i.toDouble() == it) i else it
            } + "," +
            "\"duration\":" + duration + "," +
            "\"durationtime\":" + durationTime + "," +
            "\"tracks\":" + "[" + tracks.map(Track::toString).joinToString(",") + "]" +
            "}"

    companion object {
        const val DEFAULT_TEMPO = 120.0

        /**
         * 2 hours in ms.
         */
        const val MAX_DURATION_TIME: Int = 7200000

        const val MAX_BEATS: Int = 200000
    }
}
