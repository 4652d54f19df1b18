/*
 * Estimates hand crossings in a parsed chart and loads the song table from app storage.
 * computeHandCrossings collects every note of an Rmp and uses linkNotes to group connected notes
 * into chains; linkNotes relies on findClosestNote and a tolerance from tickUnitForTempo. It then
 * merges chains that hand off on the same track, gives each chain a hand side, and sweeps the
 * distinct note times to report times where another group's note falls outside the current group's
 * track span. loadSongInfos is separate: it decrypts and inflates one encoded zip entry and maps
 * the JSON into Song objects. Every call keeps its state in locals.
 */
package ixlalor.rhythmmasterplus.data

import android.content.Context
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.codec.RmpCodec
import ixlalor.rhythmmasterplus.util.logError
import ixlalor.rhythmmasterplus.util.logInfo
import ixlalor.rhythmmasterplus.util.RmpUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

object ChartDifficulty {

    val weights = doubleArrayOf(-2.7644852, 3.4581318, 0.9012847, 3.5008479, -1.0249669)

    /**
     * True when either length field is positive, meaning the note is held rather than tapped.
     */
    fun checkNoteHand(note: Note) = note.timeDur > 0 || note.dur > 0
    /**
     * timeDur wins whenever it is positive; otherwise dur is returned, and callers treat any value
     * <= 0 as no hold.
     */
    fun noteLength(note: Note): Int = if (note.timeDur > 0) note.timeDur else note.dur

    /**
     * Returns the index of the first zero byte, or data.size when there is none, so the result
     * works directly as an exclusive end index.
     */
    fun findNulTerminator(data: ByteArray): Int {
        for (i in data.indices) if (data[i] == 0.toByte()) return i
        return data.size
    }

    /**
     * On an ascending list, returns the first index whose element is greater than value; with
     * [1,3,3,5] and value 3 it returns 3, and it returns a.size when no element is larger.
     */
    fun upperBound(value: Int, a: List<Int>): Int {
        var low = 0; var high = a.size
        while (low < high) { val mid = (low + high) / 2; if (a[mid] <= value) low = mid + 1 else high = mid }; return low
    }

    /**
     * Stops at the first element >= value instead; with [1,3,3,5] and value 3 it returns 1, so
     * upperBound minus lowerBound counts the 2 occurrences.
     */
    fun lowerBound(value: Int, a: List<Int>): Int {
        var low = 0; var high = a.size
        while (low < high) { val mid = (low + high) / 2; if (a[mid] < value) low = mid + 1 else high = mid }; return low
    }

    /**
     * A note with nonzero attr and isEnd == 0 links to one successor: a hold links to the note
     * where it ends on its own track, and otherwise a toTrack of 3 or more links to the note on
     * track toTrack - 3 at the same time. Chains start at notes no link targets and follow links
     * until a note already placed is reached, so no note lands in two chains.
     */
    fun linkNotes(tickUnit: Int, notes: ArrayList<Note>): ArrayList<ArrayList<Note>> {
        val exact = HashMap<Long, Note>(notes.size * 2)
        val byTrack = HashMap<Int, ArrayList<Note>>()
        for (note in notes) {
            // The key packs track into the high 32 bits and tick into the low 32. Only positive
            // ticks are indexed, and putIfAbsent keeps the first note in input order for a
            // repeated track and tick.
            if (note.tick > 0) exact.putIfAbsent((note.track.toLong() shl 32) or (note.tick.toLong() and 0xffffffffL), note)
            byTrack.getOrPut(note.track) { ArrayList() }.add(note)
        }
        // Sorting by time is required because findClosestNote stops at the first note past its
        // window.
        for (track in byTrack.values) if (track.size > 1) track.sortBy { it.time }
        val links = HashMap<Note, Note>()
        for (note in notes) {
            if (note.attr == 0 || note.isEnd > 0) continue
            val length = noteLength(note)
            val next = when {
                // An exact match at tick + dur on the same track is tried first; if it is absent
                // or is the note itself, the nearest note within tickUnit of time + length is
                // used.
                length > 0 -> if (note.tick > 0 && note.dur > 0) exact[(note.track.toLong() shl 32) or ((note.tick + note.dur).toLong() and 0xffffffffL)]?.takeIf { it !== note } ?: findClosestNote(byTrack[note.track], note.time + length, tickUnit, note) else findClosestNote(byTrack[note.track], note.time + length, tickUnit, note)
                note.toTrack - 3 >= 0 -> {
                    val track = note.toTrack - 3
                    if (note.tick > 0) exact[(track.toLong() shl 32) or (note.tick.toLong() and 0xffffffffL)]?.takeIf { it !== note } ?: findClosestNote(byTrack[track], note.time, tickUnit, note) else findClosestNote(byTrack[track], note.time, tickUnit, note)
                }
                else -> null
            }
            if (next != null) links[note] = next
        }
        val heads = HashSet<Note>().apply { for (joined in links.values) add(joined) }
        val chains = ArrayList<ArrayList<Note>>()
        val used = HashSet<Note>()
        for (start in notes) {
            if (start in heads || start in used) continue
            val chain = ArrayList<Note>()
            var current: Note? = start
            // used.add returns false for a note already placed, which ends the walk and stops a
            // cycle of links from looping.
            while (current != null && used.add(current)) {
                chain.add(current)
                current = links[current]
            }
            chains.add(chain)
        }
        return chains
    }

    /**
     * Scans a time-sorted list for the note nearest to time within tickUnit, skipping excluded.
     * best starts at tickUnit + 1, so only diffs <= tickUnit qualify, and the strict < keeps the
     * earlier note on ties. With tickUnit 5, time 100 and notes at 96 and 103, the diffs are 4 and
     * 3, so 103 is chosen.
     */
    fun findClosestNote(notes: List<Note>?, time: Int, tickUnit: Int, excluded: Note): Note? {
        if (notes == null) return null
        var result: Note? = null
        var best = tickUnit + 1
        for (note in notes) {
            if (note.time > time + tickUnit) break
            if (note === excluded) continue
            val diff = kotlin.math.abs(note.time - time)
            if (diff <= tickUnit && diff < best) {
                result = note
                best = diff
            }
        }
        return result
    }

    /**
     * A time can appear in the result more than once when several notes at it trigger.
     */
    fun computeHandCrossings(rmp: Rmp): List<Int> {
        val notes = ArrayList<Note>()
        for (track in rmp.tracks) notes.addAll(track.note)
        if (notes.isEmpty()) return emptyList()

        val chains = linkNotes(
            tickUnitForTempo(rmp.tempo),
            notes
        )
        // Each entry is [first hold start, its track, last hold end, its track, chain index];
        // chains without a positive-length note are left out.
        val chainEpisodes = ArrayList<IntArray>()
        for (chainIndex in chains.indices) {
            var start = Int.MAX_VALUE
            var startTrack = -1
            var end = Int.MIN_VALUE
            var endTrack = -1
            for (note in chains[chainIndex]) {
                val duration = noteLength(note)
                if (duration <= 0) continue
                if (note.time < start) {
                    start = note.time
                    startTrack = note.track
                }
                if (note.time + duration >= end) {
                    end = note.time + duration
                    endTrack = note.track
                }
            }
            if (startTrack >= 0) chainEpisodes.add(intArrayOf(start, startTrack, end, endTrack, chainIndex))
        }
        chainEpisodes.sortWith(compareBy({ it[0] }, { it[1] }))
        // Union-find over chains with path halving
        val parent = IntArray(chains.size) { it }
        fun find(index: Int): Int {
            var current = index
            while (parent[current] != current) {
                parent[current] = parent[parent[current]]
                current = parent[current]
            }
            return current
        }
        fun union(a: Int, b: Int) {
            val ra = find(a)
            val rb = find(b)
            if (ra != rb) parent[rb] = ra
        }
        val continuation = HashMap<Int, IntArray>()
        for (episode in chainEpisodes) {
            val previous = continuation[episode[1]]
            // A chain starting on the track where an earlier chain last ended is merged with that
            // chain when its start is at most 400 units after the end. Entries come in start
            // order, and the map keeps only the latest chain to end on each track.
            if (previous != null && episode[0] - previous[0] <= 400) union(previous[1], episode[4])
            continuation[episode[3]] = intArrayOf(episode[2], episode[4])
        }
        val roots = IntArray(chains.size) { find(it) }
        var trackCount = notes.first().track
        for (note in notes) if (trackCount < note.track) trackCount = note.track
        trackCount += 1

        val episodes = ArrayList<IntArray>()
        for (chainIndex in chains.indices) {
            for (note in chains[chainIndex]) {
                val duration = noteLength(note)
                if (duration > 0) {
                    // There is one entry per hold note, holding [start, end, track, root of its
                    // chain, chain index], sorted by start, end, then track.
                    episodes.add(intArrayOf(note.time, note.time + duration, note.track, roots[chainIndex], chainIndex))
                }
            }
        }
        if (episodes.isEmpty()) return emptyList()
        episodes.sortWith(compareBy({ it[0] }, { it[1] }, { it[2] }))

        // Despite the name, this maps each note to its chain index.
        val noteEpisode = HashMap<Note, Int>(notes.size * 2)
        for (chainIndex in chains.indices) {
            for (note in chains[chainIndex]) noteEpisode[note] = chainIndex
        }
        val notesAtTick = HashMap<Int, ArrayList<Note>>()
        for (note in notes) notesAtTick.getOrPut(note.time) { ArrayList() }.add(note)
        val ticks = notesAtTick.keys.sorted()
        // Holds flagged isEnd are recorded by release time, so a chain starting exactly at a
        // release counts that track as occupied when its side is chosen.
        val longReleasesAtTick = HashMap<Int, ArrayList<Int>>()
        for (note in notes) {
            val duration = noteLength(note)
            if (duration <= 0 || note.isEnd == 0) continue
            longReleasesAtTick.getOrPut(note.time + duration) { ArrayList() }.add(note.track)
        }
        val startTime = IntArray(chains.size) { Int.MAX_VALUE }
        val startTrack = IntArray(chains.size) { -1 }
        val endTime = IntArray(chains.size) { Int.MIN_VALUE }
        val endTrack = IntArray(chains.size) { -1 }
        val effectiveNoteCount = IntArray(chains.size)
        for (chainIndex in chains.indices) {
            for (note in chains[chainIndex]) {
                val duration = noteLength(note)
                if (duration <= 0) continue
                effectiveNoteCount[chainIndex]++
                if (note.time < startTime[chainIndex]) {
                    startTime[chainIndex] = note.time
                    startTrack[chainIndex] = note.track
                }
                if (note.time + duration >= endTime[chainIndex]) {
                    endTime[chainIndex] = note.time + duration
                    endTrack[chainIndex] = note.track
                }
            }
            // A chain with no hold falls back to its earliest note, taking the lowest track on
            // ties; its endTime stays Int.MIN_VALUE.
            if (startTrack[chainIndex] < 0) {
                var first = chains[chainIndex][0]
                for (note in chains[chainIndex]) {
                    if (note.time < first.time || note.time == first.time && note.track < first.track) {
                        first = note
                    }
                }
                startTime[chainIndex] = first.time
                startTrack[chainIndex] = first.track
            }
        }

        val processingOrder = (0 until chains.size).sortedWith(compareBy({ startTime[it] }, { startTrack[it] }, { it }))
        val chainSide = IntArray(chains.size)
        val seenChains = ArrayList<Int>(chains.size)
        // Chains are visited in start order, so every chain in seenChains already has a side.
        for (chainIndex in processingOrder) {
            var side = -1
            // A chain with at least two holds inherits the side of an earlier chain that ended on
            // its start track 0 to 400 units before it, preferring the one that ended last.
            if (effectiveNoteCount[chainIndex] >= 2) {
                var previousEnd = Int.MIN_VALUE
                for (previous in seenChains) {
                    val silence = startTime[chainIndex] - endTime[previous]
                    if (endTrack[previous] == startTrack[chainIndex] && silence >= 0 && silence < 401 && endTime[previous] > previousEnd) {
                        previousEnd = endTime[previous]
                        side = chainSide[previous]
                    }
                }
            }
            if (side < 0) {
                val tracks = ArrayList<Int>()
                for (note in notesAtTick[startTime[chainIndex]].orEmpty()) tracks.add(note.track)
                for (track in longReleasesAtTick[startTime[chainIndex]].orEmpty()) tracks.add(track)
                tracks.sort()
                side = when {
                    // When exactly two tracks are occupied, the lower one gets side 0 and the
                    // higher one side 1. Otherwise the tracks are split by half; with trackCount
                    // 6, tracks 0 to 2 get side 0 and tracks 3 to 5 get side 1.
                    tracks.size == 2 -> if (tracks.indexOf(startTrack[chainIndex]) * 2 < tracks.size) 0 else 1
                    startTrack[chainIndex] * 2 < trackCount -> 0
                    else -> 1
                }
            }
            chainSide[chainIndex] = side
            seenChains.add(chainIndex)
        }

        val sideMoments = ArrayList<IntArray>()
        for (chainIndex in chains.indices) {
            for (note in chains[chainIndex]) {
                sideMoments.add(intArrayOf(note.time, note.track, chainSide[chainIndex]))
            }
        }
        // Moments are sorted by time, then side, then track, so the last write for a side at any
        // time comes from its highest track.
        sideMoments.sortWith(compareBy({ it[0] }, { it[2] }, { it[1] }))
        val sourceTrack = HashMap<Int, HashMap<Int, Int>>()
        // For each chain, this keeps the track of its first hold starting at each time; ties go to
        // the lowest track because episodes are already sorted.
        for (episode in episodes) sourceTrack.getOrPut(episode[4]) { HashMap() }.putIfAbsent(episode[0], episode[2])

        val activeRoots = HashMap<Int, Int>()
        val active = ArrayList<IntArray>()
        var currentRoot = -1
        var nextEpisode = 0
        // Keeps the holds that overlap each time, with one unit of slack on either side. The
        // current root survives while any active hold belongs to it; otherwise it switches to the
        // root of the earliest active hold, taking the lowest track on ties. Times with no active
        // hold get no entry.
        for (tick in ticks) {
            while (nextEpisode < episodes.size && episodes[nextEpisode][0] <= tick + 1) active.add(episodes[nextEpisode++])
            active.removeAll { it[1] + 1 < tick }
            if (active.isEmpty()) {
                currentRoot = -1
                continue
            }
            var contains = false
            for (episode in active) if (episode[3] == currentRoot) { contains = true; break }
            if (!contains) {
                var selected = active[0]
                for (episode in active) {
                    if (episode[0] < selected[0] || episode[0] == selected[0] && episode[2] < selected[2]) selected = episode
                }
                currentRoot = selected[3]
            }
            activeRoots[tick] = currentRoot
        }

        val episodesByRoot = HashMap<Int, ArrayList<IntArray>>()
        for (episode in episodes) episodesByRoot.getOrPut(episode[3]) { ArrayList() }.add(episode)
        val result = ArrayList<Int>()
        val handTrackAtTick = intArrayOf(-1, -1)
        var lastRoot = -1
        var lastSide = -1
        var sideMomentIndex = 0
        for (tick in ticks) {
            // For each side, handTrackAtTick holds the track of the last note played strictly
            // before this time.
            while (sideMomentIndex < sideMoments.size && sideMoments[sideMomentIndex][0] < tick) {
                handTrackAtTick[sideMoments[sideMomentIndex][2]] = sideMoments[sideMomentIndex][1]
                sideMomentIndex++
            }
            val root = activeRoots[tick] ?: continue
            // Switching groups clears lastSide, so the group's first judged note is recorded only
            // if it is outside.
            if (root != lastRoot) {
                lastRoot = root
                lastSide = -1
            }
            val candidates = episodesByRoot[root] ?: continue
            var minTrack = Int.MAX_VALUE
            var maxTrack = Int.MIN_VALUE
            var sourceKey = -1
            var earliestTick = Int.MAX_VALUE
            var earliestTrack = Int.MAX_VALUE
            var latestTick = Int.MIN_VALUE
            var latestTrack = -1
            // Holds of the root that overlap tick - 1..tick + 1 set the min/max track span. The
            // earliest of them, lowest track on ties, names the source chain, and the
            // latest-starting one supplies latestTrack.
            for (episode in candidates) {
                if (episode[0] > tick + 1 || episode[1] < tick - 1) continue
                minTrack = minOf(minTrack, episode[2])
                maxTrack = maxOf(maxTrack, episode[2])
                if (episode[0] < earliestTick || episode[0] == earliestTick && episode[2] < earliestTrack) {
                    earliestTick = episode[0]
                    earliestTrack = episode[2]
                    sourceKey = episode[4]
                }
                if (episode[0] > latestTick || episode[0] == latestTick && episode[2] < latestTrack) {
                    latestTick = episode[0]
                    latestTrack = episode[2]
                }
            }
            if (sourceKey < 0 || minTrack > maxTrack) continue
            // This is non-null only when the source chain has a hold starting exactly at this
            // time.
            val sourceHandTrack = sourceTrack[sourceKey]?.get(tick)
            val sourceHand = chainSide[sourceKey]
            val otherHand = if (sourceHand == 0) 1 else 0
            val adjacentHandTrack = handTrackAtTick[otherHand]
            val simultaneousNotes = notesAtTick[tick]?.sortedWith(compareBy<Note>({ it.track }, { it.attr })) ?: continue
            // Tracks of notes at this tick that belong to other chain groups
            val simultaneousTracks = ArrayList<Int>()
            for (note in simultaneousNotes) {
                val episode = noteEpisode[note] ?: continue
                if (roots[episode] != root) simultaneousTracks.add(note.track)
            }
            simultaneousTracks.sort()
            var side = lastSide
            // Only notes from other groups are judged. A note is skipped if it has attr 4. It is
            // also skipped if it lies within one track of the source hold while the other hand's
            // last track is on its own side of latestTrack. Finally, it is skipped if two or more
            // other-group notes share the time and its rank puts it on the source hand's half.
            for (note in simultaneousNotes) {
                val episode = noteEpisode[note] ?: continue
                if (roots[episode] == root) continue
                if (note.attr == 4) continue
                if (sourceHandTrack != null && abs(note.track - sourceHandTrack) <= 1 && adjacentHandTrack >= 0 &&
                    (if (otherHand != 0) adjacentHandTrack < latestTrack else adjacentHandTrack > latestTrack)) continue
                if (simultaneousTracks.size >= 2 && (if (simultaneousTracks.indexOf(note.track) * 2 < simultaneousTracks.size) 0 else 1) == sourceHand) continue
                // Outside means below minTrack when the source is side 0, or above maxTrack when
                // it is side 1. A time is recorded when the first judged note is outside, or when
                // a note's outside state differs from the previous note's.
                val outside = if (otherHand != 0) note.track < minTrack else note.track > maxTrack
                val noteSide = if (outside) 1 else 0
                if (side < 0) {
                    if (outside) result.add(tick)
                } else if (noteSide != side) {
                    result.add(tick)
                }
                side = noteSide
            }
            lastSide = side
        }
        return result
    }

    fun checkHexPrefix(value: String?) {
        if (value.isNullOrBlank()) return
        val token = value.trim()
        if (token.toIntOrNull() == 1 || token.equals("true", ignoreCase = true)) return
        if (token.startsWith("0x", ignoreCase = true)) token.substring(2).toIntOrNull(16)
    }

    /**
     * Computes floor(625 / tempo) with a minimum of 1: tempo 120 gives 5, tempo 1000 gives 0,
     * which is raised to 1, and a zero, negative, NaN or infinite tempo gives 1.
     */
    fun tickUnitForTempo(tempo: Double): Int =
        if (tempo.isInfinite() || tempo.isNaN() || tempo <= 0.0) 1 else max(1, floor(625.0 / tempo).toInt())

    /**
     * Reading version.json and opening the zip happen outside the try, so their exceptions reach
     * the caller; only decoding and parsing failures are logged and turned into an empty array.
     */
    fun loadSongInfos(context: android.content.Context): Array<Song> {
        val versionFile = File(context.filesDir, "version.json")
        val versionReader = FileReader(versionFile)
        val gson = Gson()
        val tableVersion = versionReader.use { gson.fromJson(it, Version::class.java) }
        val zip = ZipInputStream(FileInputStream(File(context.filesDir, "/TableEncV2.zip")))
        var encodedSongs = ""
        zip.use {
            var pos = zip.nextEntry
            while (pos != null) {
                if ("mrock_song_client.json" == pos.name) {
                    encodedSongs = BufferedReader(InputStreamReader(zip)).readLine()
                    break
                }
                pos = zip.nextEntry
            }
            zip.closeEntry()
        }
        return try {
            // The data is decrypted with tablePass from version.json and then inflated; a null
            // decrypt result throws at !! and is caught below. Escaped slashes are restored before
            // Gson parses the text.
            val raw = RmpUtil.inflate(RmpCodec.decrypt(encodedSongs, tableVersion.tablePass)!!)
                .replace("\\/", "/")
            val songs = gson.fromJson(raw, Array<SongInfoString>::class.java) ?: emptyArray()
            var failed = 0
            // Each record is converted separately, so a failing StringSong is logged and only that
            // record is dropped; one summary with the failed and total counts is logged if any
            // were skipped.
            songs.mapNotNull<SongInfoString, Song> {
                try {
                    StringSong(it)
                } catch (error: Exception) {
                    failed++
                    logError(error)
                    null
                }
            }.toTypedArray().also {
                if (failed > 0) logInfo("\u5b98\u65b9\u66f2\u5e93\u8df3\u8fc7\u5f02\u5e38\u8bb0\u5f55 $failed \u6761\uff0c\u5171 ${songs.size} \u6761")
            }
        } catch (error: Exception) {
            logError(error)
            emptyArray()
        }
    }
}
