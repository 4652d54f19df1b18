/*
 * Runs once the song audio is prepared. It copies the player's duration into the chart, optionally
 * mirrors the whole chart in time, sets the fever cap, calls onMp3Prepared and then advances
 * game.state. When the chart is reversed, each track's note list is rebuilt from sorted per-track
 * buckets, and fixRmp is then called. When startPosition is positive, the state increment waits
 * for the player's seek callback.
 */
package ixlalor.rhythmmasterplus.game

import ixlalor.rhythmmasterplus.data.Note

internal class SongPreparedAction(
    private val game: GameSession,
    private val onMp3Prepared: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        game.rmpData.durationTime = game.musicPlayer.duration
        if (game.musicReverse) {
            // Mirror every note in time so the chart plays backwards
            val data = game.rmpData
            val musLengthTime = data.durationTime
            // The duration is converted from ms to ticks as tempo times ms over 1250. For example,
            // tempo 500 and 120000 ms give 48000 ticks.
            val musLengthTick = ((data.tempo * musLengthTime) / 1250).toInt()
            val trackNum = game.trackCount
            val newTracks = Array(trackNum) { ArrayList<Note>() }

            data.forEachAllNotes { n ->
                val tt = n.track
                // Notes whose track is outside the session's lane count are skipped and keep their
                // old tick and time.
                if (tt !in 0..<trackNum) {
                    return@forEachAllNotes
                }
                // The old neighbour links are dropped because the reversed order no longer matches
                // them.
                n.prev = null
                n.next = null

                when {
                    // Plain taps (attr 0) only mirror their start point.
                    n.attr == 0 -> {
                        n.tick = musLengthTick - n.tick
                        n.time = musLengthTime - n.time
                        newTracks[n.track].add(n)
                    }

                    // A note with attr 3 and isEnd set moves back by its duration when it has one,
                    // so its far end becomes the new start.
                    n.attr == 3 && n.isEnd > 0 -> {
                        if (n.dur == 0) {
                            n.tick = musLengthTick - n.tick
                            n.time = musLengthTime - n.time
                        } else {
                            n.tick = musLengthTick - n.tick - n.dur
                            n.time = musLengthTime - n.time - n.timeDur
                        }
                        newTracks[n.track].add(n)
                    }

                    // For reversed notes with length, the old end becomes the new start, so tick
                    // is length minus tick minus dur. For example, 48000 - 1000 - 2000 gives
                    // 45000. Attr 3 becomes 4 with isEnd 1, and an end note becomes attr 3 with
                    // isEnd 0.
                    n.dur > 0 -> {
                        n.tick = musLengthTick - n.tick - n.dur
                        n.time = musLengthTime - n.time - n.timeDur
                        if (n.attr == 3) {
                            n.attr = 4
                            n.isEnd = 1
                        } else if (n.isEnd > 0) {
                            n.attr = 3
                            n.isEnd = 0
                        }
                        newTracks[n.track].add(n)
                    }

                    else -> {
                        // Zero-length non-tap notes swap track and toTrack and keep the offset of
                        // 3 between them. For example, track 1 with toTrack 5 becomes track 2 with
                        // toTrack 4.
                        val oldTrack = n.track
                        n.track = n.toTrack - 3
                        n.toTrack = oldTrack + 3
                        n.tick = musLengthTick - n.tick
                        n.time = musLengthTime - n.time
                        if (n.attr == 3) {
                            n.attr = 4
                            n.isEnd = 1
                        } else if (n.isEnd > 0) {
                            n.attr = 3
                            n.isEnd = 0
                        }
                        newTracks[n.track].add(n)
                    }
                }
            }

            for (i in 0..<trackNum) {
                if (newTracks[i].size > 1) {
                    // Each bucket is sorted by Note's natural order, and idx is then renumbered
                    // from the sorted position.
                    newTracks[i].sort()
                }
                for ((idx, n) in newTracks[i].withIndex()) {
                    n.idx = idx
                    // Slide ends point to the neighbouring lane on their side
                    if (n.attr > 0 && n.dur == 0 && n.isEnd > 0) {
                        // For example, at lane 2 a toTrack of 7 gives 6, while a toTrack of 4
                        // gives 4.
                        n.toTrack = i + 3 + if (n.toTrack - i - 3 > 0) 1 else -1
                    }
                }
                // The existing list is refilled in place instead of being replaced.
                data.tracks[i].note.clear()
                data.tracks[i].note.addAll(newTracks[i])
            }
            data.fixRmp()
            game.progress = 1f
        }
        val songLen = game.rmpData.calcAllCombo()
        // feverMax is 0.4 times the value from calcAllCombo.
        game.feverMax = songLen * 0.4f
        onMp3Prepared()
        val seekMs = game.startPosition
        // When seeking, onSeekComplete advances state after the seek, and return avoids a second
        // increment.
        if (seekMs > 0) {
            val ratio = seekMs.toFloat() / game.musicPlayer.duration
            // Example: 30000 ms of 120000 gives 0.25, or 0.75 with musicReverse since the chart is
            // reversed.
            game.progress = if (game.musicReverse) 1 - ratio else ratio
            game.musicPlayer.onSeekComplete = { game.state++ }
            game.musicPlayer.seekTo(game.startPosition)
            return
        }
        game.state++
    }
}
