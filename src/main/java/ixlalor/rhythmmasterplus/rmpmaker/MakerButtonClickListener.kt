/*
 * Click handler for the chart maker dialog, with two modes. Mode 0 pools the notes of every track
 * in the owner's rmp and derives a ChartFeatures record of counts, ratios and per-second rates. It
 * turns a few of those into a weighted log score plus a capped bonus, writes the rounded result (1
 * to 35) into the target EditText and shows a summary toast. Any other mode advances the owner's
 * selectedIndex and relabels the target Button. The sorted lists, per-time maps and hold coverage
 * are built once and reused by later counting steps, so their build order matters.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import ixlalor.rhythmmasterplus.StringIds
import ixlalor.rhythmmasterplus.data.ChartDifficulty
import ixlalor.rhythmmasterplus.data.ChartFeatures
import ixlalor.rhythmmasterplus.data.MultiFingerMoment
import ixlalor.rhythmmasterplus.data.Note
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * The branch is fixed by mode at construction. target must be an EditText for mode 0 and a Button
 * otherwise, because each branch casts it without a check and a mismatch throws
 * ClassCastException.
 */
class MakerButtonClickListener(
    val owner: RmpMakerConfigDialog,
    val target: TextView,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Notes from all tracks go into one list. Every statistic below works on this
                // pooled list and reads the track from each note, not from its container.
                val rmp = owner.rmp
                val noteList = ArrayList<Note>()
                for (trackContent in rmp.tracks) {
                    noteList.addAll(trackContent.note)
                }

                val totalNoteCount = noteList.size
                val features: ChartFeatures
                // An empty chart gets an all-zero feature set, which skips every division by
                // totalNoteCount below.
                if (totalNoteCount == 0) {
                    features = ChartFeatures(0, 0, 0, 0, 0.0, 0, 0, 0.0, 0.0, 0.0, 0, 0.0, 0.0, 0.0, 0, 0.0, 0, 0.0, 0, 0.0, 0, 0.0, 0, 0.0, 0, 0.0)
                } else {
                    var holdNoteCount = 0
                    var simpleSlideNoteCount = 0
                    var slideInNoteCount = 0
                    for (note in noteList) {
                        // A note with attr 4 that passes checkNoteHand counts as a slide-in. It
                        // can also be counted as a hold by the next test, since 4 is above 0.
                        if (note.attr == 4 && ChartDifficulty.checkNoteHand(note)) {
                            slideInNoteCount += 1
                        }
                        // Only start notes (isEnd 0) with a positive attr are classified here:
                        // those passing checkNoteHand are holds and the rest are simple slides.
                        if (note.attr > 0 && note.isEnd == 0) {
                            if (ChartDifficulty.checkNoteHand(note)) {
                                holdNoteCount += 1
                            } else {
                                simpleSlideNoteCount += 1
                            }
                        }
                    }

                    val noteTimeList = ArrayList<Int>(noteList.size)
                    for (note in noteList) {
                        noteTimeList.add(note.time)
                    }
                    // sortedTimes keeps every note time, duplicates included, and feeds both the
                    // song length and the 4 second peak window.
                    val sortedTimes = noteTimeList.sorted()

                    // The larger of the declared track count and the highest note track plus one,
                    // e.g. 4 declared tracks with a note on track 5 gives 6.
                    val trackCount = maxOf(rmp.tracks.size, noteList.maxOf { it.track } + 1)
                    // The length is padded one second past the last note and is never shorter than
                    // durationTime. With durationTime 0 and a last note at 61500 it is 62500 ms,
                    // which integer division turns into 62 s. The floor of 1 keeps the per-second
                    // divisions below from dividing by zero.
                    val songLengthTimeMs = maxOf(rmp.durationTime, sortedTimes[sortedTimes.size - 1] + 1000)
                    val songLengthSeconds = maxOf(1, songLengthTimeMs / 1000)
                    // E.g. 124 notes over 62 s gives 2.0.
                    val averageNps = totalNoteCount.toDouble() / songLengthSeconds.toDouble()

                    // Insertion-ordered map from a time to all notes at that time. Its keys become
                    // timePointList, and the later per-time lookups read from it.
                    val notesByTime = LinkedHashMap<Int, ArrayList<Note>>()
                    for (note in noteList) {
                        notesByTime.getOrPut(note.time) { ArrayList() }.add(note)
                    }

                    val chordCountByTime = HashMap<Int, Int>(notesByTime.size)
                    var chordMomentCount = 0
                    var triplePlusMomentCount = 0
                    var triplePlusNoteTotal = 0
                    // After removing notes covered by a slide-in, a moment with two or more notes
                    // counts as a chord. One with three or more also adds to the triple-plus
                    // totals, e.g. 4 notes with one covered gives n = 3.
                    for ((time, notesAtTime) in notesByTime) {
                        // Notes that a slide-in note at the same moment leads into are not counted separately
                        var coveredBySlideIn = 0
                        if (notesAtTime.isNotEmpty()) {
                            for (slideIn in notesAtTime) {
                                if (slideIn.attr == 4 && ChartDifficulty.checkNoteHand(slideIn)) {
                                    for (other in notesAtTime) {
                                        // The other note must have a target (toTrack not 0) that,
                                        // after subtracting 3, equals the slide-in's track. The
                                        // break makes each slide-in remove at most one note.
                                        if (other !== slideIn &&
                                            other.track != slideIn.track &&
                                            other.toTrack != 0 &&
                                            other.toTrack - 3 == slideIn.track
                                        ) {
                                            coveredBySlideIn += 1
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        val n = notesAtTime.size - coveredBySlideIn
                        chordCountByTime[time] = n
                        if (n >= 2) chordMomentCount += 1
                        if (n >= 3) {
                            triplePlusMomentCount += 1
                            triplePlusNoteTotal += n
                        }
                    }

                    // Ascending distinct note times, searched by binary search and bound lookups
                    // below.
                    val timePointList = notesByTime.keys.sorted()
                    var multiFingerHoldCount = 0
                    // A hand hold counts as multi-finger when, at some note time inside its span,
                    // there are notes on both a lower and a higher track. The break after the
                    // first such time counts each hold at most once.
                    for (holdNote in noteList) {
                        if (holdNote.attr <= 0 || holdNote.isEnd != 0 || !ChartDifficulty.checkNoteHand(holdNote)) continue
                        val startTime = holdNote.time
                        val endTime = holdNote.time + ChartDifficulty.noteLength(holdNote)
                        val overlappingTimes = ArrayList<Int>()
                        if (timePointList.isNotEmpty() && endTime >= startTime) {
                            // Binary search for the first time point not before the hold start.
                            // The scan then collects points up to and including the end. E.g.
                            // points [0, 200, 400] and a hold from 150 to 400 give low = 1 and
                            // collect 200 and 400.
                            var low = 0
                            var high = timePointList.size
                            while (low < high) {
                                val mid = (low + high) / 2
                                if (timePointList[mid] < startTime) {
                                    low = mid + 1
                                } else {
                                    high = mid
                                }
                            }
                            var index = low
                            while (index < timePointList.size) {
                                if (timePointList[index] > endTime) break
                                overlappingTimes.add(timePointList[index])
                                index += 1
                            }
                        }
                        for (time in overlappingTimes) {
                            val notesAtTime = notesByTime[time] ?: continue
                            var hasLeft = false
                            var hasRight = false
                            for (other in notesAtTime) {
                                if (other.track < holdNote.track) {
                                    hasLeft = true
                                } else if (other.track > holdNote.track) {
                                    hasRight = true
                                }
                            }
                            // Notes on the hold's own track set neither flag, so the hold itself
                            // never qualifies a moment.
                            if (!hasLeft || !hasRight) continue
                            multiFingerHoldCount += 1
                            break
                        }
                    }

                    // Every note with positive length, not only hand holds, adds a track, start
                    // and end interval.
                    val holdIntervalList = ArrayList<IntArray>()
                    for (note in noteList) {
                        val length = ChartDifficulty.noteLength(note)
                        if (length > 0) {
                            holdIntervalList.add(intArrayOf(note.track, note.time, note.time + length))
                        }
                    }
                    val holdTracksAtTime = HashMap<Int, Int>(timePointList.size)
                    if (holdIntervalList.isNotEmpty() && timePointList.isNotEmpty()) {
                        // Difference array over the time points: +1 where a hold starts, -1 after it ends
                        val diff = IntArray(timePointList.size + 1)
                        // Each interval adds +1 at the lowerBound index of its start and -1 at the
                        // upperBound index of its end, when that range is not empty. The prefix
                        // sum below then gives how many intervals cover each time point, and only
                        // positive counts are stored. E.g. two holds spanning the same point give
                        // 2 there.
                        for (interval in holdIntervalList) {
                            val fromIndex = ChartDifficulty.lowerBound(interval[1], timePointList)
                            val toIndex = ChartDifficulty.upperBound(interval[2], timePointList)
                            if (fromIndex <= toIndex - 1) {
                                diff[fromIndex] += 1
                                diff[toIndex] -= 1
                            }
                        }
                        var running = 0
                        for (index in timePointList.indices) {
                            running += diff[index]
                            if (running > 0) {
                                holdTracksAtTime[timePointList[index]] = running
                            }
                        }
                    }

                    // Start notes only, ordered with NoteTimeComparator. sortedStartTimes mirrors
                    // that order so the bound searches can index into it.
                    val sortedStartNoteList = ArrayList<Note>()
                    for (note in noteList) {
                        if (note.isEnd == 0) sortedStartNoteList.add(note)
                    }
                    sortedStartNoteList.sortWith(NoteTimeComparator())
                    val sortedStartTimes = ArrayList<Int>(sortedStartNoteList.size)
                    for (note in sortedStartNoteList) {
                        sortedStartTimes.add(note.time)
                    }

                    var singleHandHoldApproxCount = 0
                    var singleHandHoldCrowdedCount = 0
                    if (holdTracksAtTime.isNotEmpty()) {
                        // For each start note at a time covered by some hold, the start notes
                        // within ±100 ms are counted, the note itself included. Two or more make
                        // it an approximate single-hand hold. If covering holds plus nearby notes
                        // reach 4, it also counts as crowded, e.g. 2 holds and 2 nearby notes.
                        for (note in sortedStartNoteList) {
                            val holdCountAtTime = holdTracksAtTime[note.time]
                            if (holdCountAtTime == null) continue
                            val rangeStart = note.time - 100
                            val rangeEnd = note.time + 100
                            val nearbyCount =
                                ChartDifficulty.upperBound(rangeEnd, sortedStartTimes) - ChartDifficulty.lowerBound(rangeStart, sortedStartTimes)
                            if (nearbyCount < 2) continue
                            singleHandHoldApproxCount += 1
                            if (holdCountAtTime + nearbyCount >= 4) {
                                singleHandHoldCrowdedCount += 1
                            }
                        }
                    }

                    val multiFingerMoments: List<MultiFingerMoment> = if (noteList.isEmpty()) {
                        emptyList()
                    } else {
                        // tickLength depends on the tempo. It is passed to linkNotes and also sets
                        // the cluster width for the time-based fallback.
                        val tickLength = ChartDifficulty.tickUnitForTempo(rmp.tempo)
                        val chordList = ChartDifficulty.linkNotes(tickLength, noteList)
                        val handClusterList = ArrayList<ArrayList<Note>>()

                        // Group by tick when every note has one, otherwise cluster by time
                        val hasTickData = noteList.firstOrNull { it.tick <= 0 } == null
                        // With ticks, notes that share a tick form one cluster, and clusters are
                        // ordered by their first note's tick.
                        if (hasTickData) {
                            val groupedByTick = HashMap<Int, ArrayList<Note>>()
                            for (note in noteList) {
                                groupedByTick.getOrPut(note.tick) { ArrayList() }.add(note)
                            }
                            val clusterStartList = ArrayList<ArrayList<Note>>()
                            clusterStartList.addAll(groupedByTick.values)
                            clusterStartList.sortWith(compareBy { it[0].tick })
                            handClusterList.addAll(clusterStartList)
                        } else {
                            val sortedByTime = ArrayList<Note>()
                            sortedByTime.addAll(noteList)
                            sortedByTime.sortWith(NoteTimeComparator())

                            // A cluster grows while each note stays within tickLength of the
                            // cluster's first time. With tickLength 120, notes at 0, 100 and 130
                            // give the clusters {0, 100} and {130}, since 130 - 0 exceeds 120.
                            var clusterNoteList = ArrayList<Note>()
                            var clusterStartTime = 0
                            for (note in sortedByTime) {
                                if (clusterNoteList.isEmpty()) {
                                    clusterStartTime = note.time
                                }
                                val shouldSplitCluster =
                                    clusterNoteList.isNotEmpty() && note.time - clusterStartTime > tickLength
                                if (shouldSplitCluster) {
                                    handClusterList.add(clusterNoteList)
                                    clusterNoteList = ArrayList()
                                    clusterStartTime = note.time
                                }
                                clusterNoteList.add(note)
                            }
                            // The last open cluster is flushed here, because the loop only closes
                            // a cluster when a later note starts a new one.
                            if (clusterNoteList.isNotEmpty()) {
                                handClusterList.add(clusterNoteList)
                            }
                        }

                        val singleHandNoteList = ArrayList<MultiFingerMoment>(handClusterList.size)
                        for (handNoteList in handClusterList) {
                            var handMinTime = handNoteList[0].time
                            var handMaxTime = handNoteList[0].time
                            for (note in handNoteList) {
                                if (note.time < handMinTime) handMinTime = note.time
                                if (note.time > handMaxTime) handMaxTime = note.time
                            }
                            val noteTimeSet = HashSet<Int>(handNoteList.size)
                            for (note in handNoteList) {
                                noteTimeSet.add(note.time)
                            }

                            // Counts the chords from linkNotes that touch this cluster. A note
                            // with positive length touches when its span, widened by 1 ms, meets
                            // the cluster's min to max time. A zero-length note touches only when
                            // its exact time occurs in the cluster.
                            var overlappingChordCount = 0
                            for (chord in chordList) {
                                var overlaps = false
                                for (chordNote in chord) {
                                    val length = ChartDifficulty.noteLength(chordNote)
                                    if (length > 0) {
                                        if (chordNote.time <= handMaxTime + 1 && handMinTime - 1 <= chordNote.time + length) {
                                            overlaps = true
                                            break
                                        }
                                    } else if (noteTimeSet.contains(chordNote.time)) {
                                        overlaps = true
                                        break
                                    }
                                }
                                if (overlaps) overlappingChordCount += 1
                            }

                            // The moment's time comes from the note on the lowest track, the
                            // earliest one on ties, so it need not be the cluster's earliest time.
                            var representativeNote = handNoteList[0]
                            for (note in handNoteList) {
                                val shouldReplace =
                                    note.track < representativeNote.track ||
                                        note.track == representativeNote.track && note.time < representativeNote.time
                                if (shouldReplace) {
                                    representativeNote = note
                                }
                            }

                            singleHandNoteList.add(
                                MultiFingerMoment(
                                    representativeNote.time,
                                    overlappingChordCount,
                                )
                            )
                        }

                        if (singleHandNoteList.size > 1) {
                            singleHandNoteList.sortWith(compareBy { it.time })
                        }
                        singleHandNoteList
                    }

                    // Counts the moments whose fingers value is at least 3.
                    var tripleChordMomentCount = 0
                    for (moment in multiFingerMoments) {
                        if (moment.fingers >= 3) tripleChordMomentCount += 1
                    }

                    var spreadMomentCount = 0
                    // The spread threshold is 70% of the track count rounded up, never below 3: 6
                    // tracks give ceil(4.2) = 5, and 4 tracks give ceil(2.8) = 3.
                    val spreadTrackThreshold = maxOf(3, ceil(trackCount.toDouble() * 0.7).toInt())
                    if (sortedStartNoteList.isNotEmpty()) {
                        val groupedByStartTime = LinkedHashMap<Int, ArrayList<Note>>()
                        for (note in sortedStartNoteList) {
                            groupedByStartTime.getOrPut(note.time) { ArrayList() }.add(note)
                        }
                        // For each note time, the start notes within ±100 ms are scanned only when
                        // there are at least threshold of them, since fewer notes cannot cover
                        // that many distinct tracks. The moment counts when their distinct tracks
                        // reach the threshold. Repeated times in sortedStartTimes revisit a group,
                        // but the set ignores the duplicates.
                        for (time in timePointList) {
                            var index = ChartDifficulty.lowerBound(time - 100, sortedStartTimes)
                            val end = ChartDifficulty.upperBound(time + 100, sortedStartTimes)
                            val scanCount = end - index
                            if (scanCount < spreadTrackThreshold) continue

                            val trackSet = HashSet<Int>()
                            while (index < end) {
                                val notesAtTime = groupedByStartTime[sortedStartTimes[index]]
                                if (notesAtTime != null) {
                                    for (note in notesAtTime) {
                                        trackSet.add(note.track)
                                    }
                                }
                                index += 1
                            }
                            if (trackSet.size >= spreadTrackThreshold) spreadMomentCount += 1
                        }
                    }

                    // Only the number of entries from computeHandCrossings is used.
                    val centerColumnCrossCount = ChartDifficulty.computeHandCrossings(rmp).size
                    var startTrackDistanceSum = 0.0
                    // toTrack 0 means no target. Otherwise the target track is toTrack minus 3 and
                    // the absolute lane distance is summed, e.g. track 1 with toTrack 6 adds 2.
                    for (note in noteList) {
                        if (note.toTrack == 0) continue
                        val startTrack = note.track
                        val endTrack = note.toTrack - 3
                        val distance = endTrack - startTrack
                        if (distance != 0) {
                            startTrackDistanceSum += kotlin.math.abs(distance).toDouble()
                        }
                    }

                    // Largest number of notes inside any 4 second window
                    var windowStartIndex = 0
                    var peakNps4s = 0
                    // Two-pointer window. With times 0, 1000 and 4500, reaching 4500 moves the
                    // start past 0, leaving 2 notes, so the peak is 2.
                    for (index in sortedTimes.indices) {
                        while (sortedTimes[index] - sortedTimes[windowStartIndex] > 4000) {
                            windowStartIndex += 1
                        }
                        val currentCount = index - windowStartIndex + 1
                        if (currentCount > peakNps4s) {
                            peakNps4s = currentCount
                        }
                    }

                    // totalNoteCount is at least 1 in this branch. chordRatio is chord moments per
                    // note, not per moment.
                    val chordRatio = chordMomentCount.toDouble() / totalNoteCount.toDouble()
                    val slideRatio = simpleSlideNoteCount.toDouble() / totalNoteCount.toDouble()
                    val triplePlusNoteRatio = triplePlusNoteTotal.toDouble() / totalNoteCount.toDouble()
                    val slideInRatio = slideInNoteCount.toDouble() / totalNoteCount.toDouble()
                    // A chart without hand holds gives 0 here instead of dividing by zero.
                    val multiFingerHoldRatioPerHold =
                        if (holdNoteCount == 0) 0.0 else multiFingerHoldCount.toDouble() / holdNoteCount.toDouble()
                    val startTrackDistancePerSec = startTrackDistanceSum / songLengthSeconds.toDouble()
                    val triplePlusChordPerSec = triplePlusMomentCount.toDouble() / songLengthSeconds.toDouble()
                    val holdTrackCountPerSecMax = singleHandHoldApproxCount.toDouble() / songLengthSeconds.toDouble()
                    val qualifiedHoldCountPerSec = singleHandHoldCrowdedCount.toDouble() / songLengthSeconds.toDouble()
                    val oneHandCrossCountPerSec = centerColumnCrossCount.toDouble() / songLengthSeconds.toDouble()
                    val oneHandSpreadMomentCountPerSec = spreadMomentCount.toDouble() / songLengthSeconds.toDouble()
                    val tripleChordMomentCountPerSec = tripleChordMomentCount.toDouble() / songLengthSeconds.toDouble()

                    features = ChartFeatures(
                        totalNoteCount,
                        holdNoteCount,
                        simpleSlideNoteCount,
                        songLengthSeconds,
                        averageNps,
                        peakNps4s,
                        chordMomentCount,
                        chordRatio,
                        slideRatio,
                        triplePlusNoteRatio,
                        slideInNoteCount,
                        slideInRatio,
                        multiFingerHoldRatioPerHold,
                        startTrackDistancePerSec,
                        triplePlusMomentCount,
                        triplePlusChordPerSec,
                        singleHandHoldApproxCount,
                        holdTrackCountPerSecMax,
                        singleHandHoldCrowdedCount,
                        qualifiedHoldCountPerSec,
                        centerColumnCrossCount,
                        oneHandCrossCountPerSec,
                        spreadMomentCount,
                        oneHandSpreadMomentCountPerSec,
                        tripleChordMomentCount,
                        tripleChordMomentCountPerSec,
                    )
                }

                // The score is base, plus weighted logs of average and peak density, plus weighted
                // chord and slide ratios. ln(x + 1) keeps a zero rate at 0 and grows slowly, e.g.
                // avgNps 2.0 gives ln 3 ≈ 1.10.
                val weights = ChartDifficulty.weights
                val base = weights[0]
                val npsCoef = weights[1]
                val peakCoef = weights[2]
                val chordCoef = weights[3]
                val slideCoef = weights[4]

                val rawScore = base +
                    npsCoef * ln(features.avgNps + 1.0) +
                    peakCoef * ln(features.peakNps4s.toDouble() + 1.0) +
                    chordCoef * features.chordRatio +
                    slideCoef * features.slideRatio

                // Bonus for multi-finger chords and hand crossings, faded in as the base score goes from 4 to 6
                val comp = ((rawScore - 4.0) / 2.0).coerceIn(0.0, 1.0)
                // Each bonus grows with the square root of its rate and is capped. A rate of 1.0
                // gives 1.5. The multi-finger bonus hits 3.0 at a rate of 4.0, and the hand-cross
                // bonus hits 2.0 at about 1.78.
                val multiFingerBonus = (1.5 * kotlin.math.sqrt(features.multiFingerPerSec)).coerceAtMost(3.0)
                val handCrossBonus = (1.5 * kotlin.math.sqrt(features.handCrossPerSec)).coerceAtMost(2.0)
                val rawWithComp = (handCrossBonus + multiFingerBonus) * comp + rawScore

                // roundToInt rounds ties up, e.g. 12.5 gives 13. The clamp then lifts 0 to 1 and
                // lowers 40 to 35.
                val finalScore = rawWithComp.roundToInt()
                val rounded = finalScore.coerceIn(1, 35)

                (target as EditText).setText(rounded.toString())
                // The string resource is formatted with the score, note count, average density and
                // 4 second peak, in that order.
                Toast.makeText(
                    owner.activity,
                    owner.activity.getString(
                        StringIds.auto_difficulty_result,
                        rounded,
                        features.noteCount,
                        features.avgNps,
                        features.peakNps4s,
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
            else -> {
                // The index cycles from -1, meaning all tracks, through 0 to lanes - 1, and
                // then back to -1. The label shows it 1-based.
                owner.selectedIndex += 1
                if (owner.selectedIndex >= owner.lanes) {
                    owner.selectedIndex = -1
                }
                (target as Button).text = if (owner.selectedIndex < 0) {
                    owner.activity.getString(StringIds.maker_track_all)
                } else {
                    owner.activity.getString(
                        StringIds.maker_track_index,
                        owner.selectedIndex + 1,
                    )
                }
            }
        }
    }
}
