/*
 * Runs one play session of a chart: the constructor loads the chart and reads settings, prepare()
 * mutates the notes (mirror, reverse, skipped start) and readies the MediaPlayer, and play()
 * starts it. Each update() copies the player position into elapsed and lets Judge.updateTracks
 * handle automatic hits, misses and hold ticks. Touches go through handleTouchEvent, which maps
 * the point to a track with findZone, records the pointer in NoteSlots and calls Judge.judgeNote.
 * Both paths share the score, combo, life and fever gauge, the per-track arrays and each note's
 * pan and key fields; addScore ends the game when life reaches zero.
 */
package ixlalor.rhythmmasterplus.game

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.view.Surface
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.GameActivity
import ixlalor.rhythmmasterplus.data.Note
import ixlalor.rhythmmasterplus.data.Rmp
import ixlalor.rhythmmasterplus.data.SongInfo
import ixlalor.rhythmmasterplus.util.AudioTools
import ixlalor.rhythmmasterplus.util.RmpLoader
import java.io.File
import java.util.Arrays
import kotlin.math.max
import kotlin.math.min

class RmpGame
	(
	val context: GameActivity, private val songInfo: SongInfo, level: Int, scrollSpeedParam: Float,
	private val speed: Float, private val pitch: Float, private val mirror: Boolean, private val reversePlay: Boolean,
	val practiceMode: Boolean, val autoPlay: Boolean, private val startTime: Int,
	private val useCache: Boolean, private val ignoreCache: Boolean, val isMp4: Boolean,
	private val handler: Handler
)
{
	
	// ═══════════════════════════════════════
	// ===== Constants: Judge lookup tables =====
	// ═══════════════════════════════════════
	companion object Tables
	{
		// Added to the fever gauge in addScore, indexed by judge index 0..5; index 5, a miss, adds
		// nothing.
		val healthDeltas = floatArrayOf(1.2f, 1.15f, 1.1f, 1f, 0.6f, 0f)
		// scoreFor picks the row from the combo band and the column from the judge index, e.g.
		// combo 30 with judge 1 gives 303.
		val scoreTable = arrayOf(
			intArrayOf(200, 183, 173, 163, 80, 0),
			intArrayOf(332, 303, 287, 270, 132, 0),
			intArrayOf(466, 426, 403, 379, 186, 0),
			intArrayOf(600, 549, 519, 489, 240, 0)
		)
		// Default millisecond thresholds: findWindow returns the first index whose value exceeds
		// |due - ms|, so a 40 ms error gives 1. Used as is in practice mode and as defaults for
		// the judgeTime0..4 preferences.
		val judgeWindows = intArrayOf(34, 50, 75, 105, 200)
		// Maps the final judge index to the value stored in lastJudge.
		val judgeFrames = intArrayOf(0, 1, 1, 1, 2, 3)
	}

	// Listeners change state with state++, so the numeric order matters: prepare or seek
	// completion moves 0 to 1 or 2 to 3, and playback completion while playing moves 65 to 66.
	object PlayState
	{
		const val STATE_IDLE = 0
		const val STATE_PREPARED = 1
		const val STATE_SEEKED = 2
		const val STATE_PAUSED = 64
		const val STATE_PLAYING = 65
		const val STATE_PAUSING = 66
		const val STATE_FINISHED = 128
	}

	// Values of Note.pan; positive values are the pointer id holding the note, which is why
	// handleTouchEvent never produces pointer id 0.
	object NotePan
	{
		const val PAN_NONE = -1
		const val PAN_MISS = -2
		const val PAN_DONE = -3
	}

	// ═══════════════════════════════════════
	// ===== Settings (nested) =====
	// ═══════════════════════════════════════
	inner class Settings
	{
		val maxHealth: Float
		val comboHealth: Float
		val missHealth: Float
		val autoFever: Boolean
		val feverTime: Int
		val judgeWindows: IntArray
		val noteSpeedType: Boolean
		val gameFallType: Int
		val bgAlpha: Float

		// Preferences are read once here; practice mode forces the defaults for health, fever time
		// and judge windows.
		init
		{
			// A missing key yields "", whose toFloat throws, so the catch supplies the default; a
			// value of zero or less is also replaced by 100.
			maxHealth = if (!practiceMode) try
			{
				prefs.getString("maxHealth", "")!!.toFloat()
					.let { if (it <= 0f) 100f else it }
			} catch (e: Exception)
			{
				100f
			} else 100f

			comboHealth = if (!practiceMode) try
			{
				prefs.getString("comboHealth", "")!!.toFloat()
			} catch (e: Exception)
			{
				0.19f
			} else 0.19f

			// Stored negated so addLife(missHealth) lowers life, e.g. a preference of 9.5 gives
			// -9.5.
			missHealth = if (practiceMode) -9.5f else
				-(try
				{
					prefs.getString("missHealth", "")!!.toFloat()
				} catch (e: Exception)
				{
					9.5f
				})

			autoFever = prefs.getBoolean("autoFever", false)

			// The preference is in seconds and converted to ms, e.g. "7.5" gives 7500.
			feverTime = if (!practiceMode) ((try
			{
				prefs.getString("feverTime", "")!!.toFloat()
			} catch (e: Exception)
			{
				10f
			}) * 1000f).toInt() else 10000

			judgeWindows = if (practiceMode) Tables.judgeWindows else
				(0..4).map { i ->
					prefs.getInt("judgeTime$i", Tables.judgeWindows[i])
				}.toIntArray()

			noteSpeedType = prefs.getBoolean("noteSpeedType", false)
			gameFallType = prefs.getInt("gameFallType", 0)
			// Percent turned into a fraction: the default 90 gives 0.9.
			bgAlpha = prefs.getInt("gameBgAlpha", 90) / 100f
		}
	}

	// Per-pointer touch state: the current and previous track, the time of the last down, move or
	// up (startTime), the last action applied (kind), and whether this pointer already hit a note
	// on its current track (hitDone).
	class NoteSlot
	{
		var kind = 0
		var startTime = 0
		var noteId = 0
		var track = 0
		var prevTrack = 0
		var hitDone = false
	}

	// ═══════════════════════════════════════
	// ===== NoteSlots (nested) =====
	// ═══════════════════════════════════════
	inner class NoteSlots
	{
		// removeSlot stores null rather than removing the key, so addSlot reuses the same NoteSlot
		// object, and readers treat a null value like a missing pointer.
		private val slots = HashMap<Int, NoteSlot?>()

		// Flags every pointer that still has a slot with 2, so judgeNote ignores its next moves
		// and only clears the flag on its next down or up.
		fun resetJudged()
		{
			slots.forEach { (_, slot) ->
				slot?.let { judge.judgedNotes[it.noteId] = 2 }
			}
		}

		fun removeSlot(noteId: Int)
		{
			slots[noteId] = null
		}

		fun addSlot(noteId: Int, track: Int, startTime: Int): NoteSlot
		{
			val slot = slots[noteId] ?: NoteSlot()
			slot.noteId = noteId
			slot.track = track
			slot.prevTrack = track
			slot.startTime = startTime
			slot.kind = 0
			slot.hitDone = false
			slots[noteId] = slot
			return slot
		}

		fun getSlot(noteId: Int) = slots[noteId]

		// True when no other live pointer sits on the track; callers use it before clearing
		// trackHeld so that one finger lifting does not release a lane another finger holds.
		fun isTrackFree(track: Int, exceptNoteId: Int): Boolean
		{
			slots.forEach { (noteId, slot) ->
				if (noteId != exceptNoteId && slot != null && slot.track == track)
					return false
			}
			return true
		}

		// Returns null for a pointer without a live slot; startTime becomes the time of this
		// action, which judgeNote compares against note times on release.
		fun updateSlot(noteId: Int, newTrack: Int, time: Int, type: Int): NoteSlot?
		{
			val slot = slots[noteId] ?: return null
			slot.prevTrack = slot.track
			slot.track = newTrack
			slot.kind = type
			slot.startTime = time
			return slot
		}
	}

	// ═══════════════════════════════════════
	// ===== Judge (nested) =====
	// ═══════════════════════════════════════
	inner class Judge
	{
		// Pointer id to flag; 2 is set by handleTouch and resetJudged, and judgeNote resets it to
		// 0 on the pointer's next down or up.
		val judgedNotes = HashMap<Int, Int>()

		// Only acts while life is above zero, so after life reaches 0 it stays there until restart
		// calls setLife again; the result is clamped to 0..maxHealth.
		fun addLife(delta: Float)
		{
			if (life > 0f)
			{
				setLife(life + delta)
				if (life > settings.maxHealth)
					setLife(settings.maxHealth)
				if (life < 0f)
					setLife(0f)
			}
		}

		// action: 0 = down, 1 = move, 2 = up
		fun judgeNote(pointerId: Int, action: Int)
		{
			// Judge time is the playback position minus the user offset, the same time base
			// updateTracks uses.
			val time = elapsed - offsetMs
			if (autoPlay)
				return
			val slot = noteSlots.getSlot(pointerId) ?: return
			val notePressed = judgedNotes[pointerId]
			if (notePressed != null && notePressed == 2)
			{
				if (action == 1)
					return
				else
					judgedNotes[pointerId] = 0
			}
			// The cursor only moves forward, so notes before it are never judged again.
			var curNote = rmp.getJudgingNote(slot.track, judgeCursor[slot.track])
			if (curNote != null && judgeCursor[slot.track] < curNote.idx)
				judgeCursor[slot.track] = curNote.idx
			// A hit is tried on a down, or on a move into a new track when this pointer has not
			// hit yet there, and only if the note is still unheld (pan -1).
			if ((action == 0 || action == 1 && slot.track != slot.prevTrack && !slot.hitDone) && curNote != null && curNote.pan == -1)
			{
				val diff = findWindow(curNote.time, time)
				// Indices 0..4 are hits; 5 (too late) and -2 (too early) fall through without
				// judging.
				if (diff >= 0 && diff < 5)
				{
					if (curNote.attr == 0)
					{
						curNote.pan = -3
						addScore(diff)
						trackFill[slot.track] =
							0.0
						return
					} else if (curNote.attr == 3)
					{
						if (curNote.dur > 0)
						{
							curNote.pan = pointerId
							if (curNote.key == 0)
							{
								// key counts scored hold ticks, so the start of a hold is scored
								// only once even if it is re-grabbed.
								curNote.key = 1
								addScore(diff)
							}
						} else
							rmp.pan(curNote, pointerId, 2)
						slot.hitDone = true
						trackFill[slot.track] = 1.0
						trackDrain[slot.track] = 0.0
						trackActive[slot.track] = true
						return
					}
				}
			}
			// Release of the note this pointer holds.
			if (action == 2 && curNote != null && curNote.pan == pointerId)
			{
				// slot.startTime is now the release time, so this means the pointer let go more
				// than judgeWindows[1] ms before the note was due; the note goes back to unheld
				// instead of missing.
				if (curNote.attr == 3 && curNote.time - slot.startTime > settings.judgeWindows[1])
				{
					if (curNote.dur == 0)
						rmp.pan(curNote, -1, 2)
					else
						curNote.pan = -1
				} else if (curNote.dur == 0)
				{
					rmp.pan(curNote, -2, -1)
					// A released zero-length note always misses, but the miss is only scored in
					// practice mode or for attr 3.
					if (practiceMode || curNote.attr == 3)
						addScore(5)
				} else if (curNote.key >= curNote.dur / 12 + 1)
				{
					if (curNote.isEnd > 0)
						curNote.pan = -3
					else
					{
						rmp.pan(curNote, -2, -1)
						curNote.pan = -3
					}
				} else
				{
					rmp.pan(curNote, -2, -1)
					if (!practiceMode)
					{
						// findWindow returns -2 only when release came more than judgeWindows[4]
						// ms before the hold's end, so a late-enough release loses the hold
						// without scoring a miss.
						if (findWindow(curNote.time + curNote.timeDur, time) < 0)
						{
							addScore(5)
						}
					} else
						addScore(5)
				}
				trackDrain[slot.track] = 2.0
				trackActive[slot.track] = false
				return
			}
			// The pointer moved to another track, so the note it held on the previous track is
			// judged as a slide.
			if (slot.track != slot.prevTrack)
			{
				// 前トラック（slot.prevTrack）の判定
				val preNote = rmp.getJudgingNote(slot.prevTrack, judgeCursor[slot.prevTrack])
				if (preNote != null && judgeCursor[slot.prevTrack] < preNote.idx)
					judgeCursor[slot.prevTrack] = preNote.idx
				if (preNote != null && preNote.attr > 0 && preNote.pan == pointerId)
				{
					if (preNote.dur > 0)
					{
						rmp.pan(preNote, pointerId, 3)
						val releaseWindow = findWindow(preNote.time + preNote.timeDur, time)
						if (releaseWindow < 0)
						{
							rmp.pan(preNote, -2, -1)
							addScore(5)
						} else if (releaseWindow >= 0 && releaseWindow < 5)
						{
							if (preNote.isEnd == 0)
							{
								val npt = preNote.next
								if (npt != null)
								{
									// toTrack stores the target track plus 3; a negative xor means
									// the slide direction and the finger's direction have
									// different signs. E.g. a slide from track 1 to toTrack 5
									// (target 2) goes +1, a move from 1 to 0 goes -1, and 1 xor -1
									// is negative, so it misses.
									if (npt.toTrack - 3 - npt.track xor slot.track - slot.prevTrack < 0)
									{
										rmp.pan(preNote, -2, -1)
										if (practiceMode)
										{
											addScore(5)
										}
									} else if (npt.pan == pointerId && slot.track == npt.toTrack - 3)
									{
										// Awards every hold tick not yet scored before marking the
										// segment done, so moving on early loses no ticks.
										while (preNote.key <= preNote.dur / 12)
										{
											addScore(0)
											++preNote.key
										}
										npt.pan = -3
										if (npt.isEnd > 0)
										{
											trackFill[slot.track] =
												0.0
											addScore(findWindow(npt.time, time))
										} else
											addScore(0)
									}
								}
								// The move also lands on an attr 4 note held by this pointer on
								// the new track; a partly drained prevTrack passes its drain value
								// on, otherwise drain restarts at 0.
								if (curNote != null && curNote.pan == pointerId && curNote.attr == 4)
								{
									val windowCheck = findWindow(curNote.time, time)
									if (windowCheck >= 0 && windowCheck < 5)
									{
										curNote.key = 1
										trackFill[slot.track] = 1.0
										if (trackDrain[slot.prevTrack] < 1.0)
											trackDrain[slot.track] = trackDrain[slot.prevTrack]
										else
											trackDrain[slot.track] = 0.0
										trackActive[slot.track] = true
									}
								}
								preNote.pan = -3
							} else
							{
								if (practiceMode && preNote.key < preNote.dur / 12 + 1)
								{
									addScore(5)
								}
								preNote.pan = -2
							}
						}
					} else
					{
						rmp.pan(preNote, pointerId, 2)
						if (preNote.toTrack - 3 - preNote.track xor slot.track - slot.prevTrack < 0)
						{
							rmp.pan(preNote, -2, -1)
							if (practiceMode || preNote.attr == 3)
							{
								addScore(5)
							}
						} else if (slot.track == preNote.toTrack - 3)
						{
							preNote.pan = -3
							if (preNote.isEnd > 0)
							{
								trackFill[slot.track] =
									0.0
								addScore(findWindow(preNote.time, time))
							} else
								addScore(0)
							if (curNote != null && curNote.pan == pointerId && curNote.attr == 4)
							{
								val windowCheck = findWindow(curNote.time, time)
								if (windowCheck >= 0 && windowCheck < 5)
								{
									curNote.key = 1
									trackFill[slot.track] = 1.0
									if (trackDrain[slot.prevTrack] < 1.0)
										trackDrain[slot.track] = trackDrain[slot.prevTrack]
									else
										trackDrain[slot.track] = 0.0
									trackActive[slot.track] = true
								}
							}
						}
					}
					trackDrain[slot.prevTrack] = 2.0
					trackActive[slot.prevTrack] = false
				} else if (curNote != null && curNote.pan == pointerId && curNote.attr == 4 && curNote.dur > 0)
				{
					val windowCheck = findWindow(curNote.time, time)
					if (windowCheck >= 0 && windowCheck < 5)
					{
						curNote.key = 1
						val prev = curNote.prev
						if (prev != null)
						{
							if (prev.pan >= NotePan.PAN_NONE)
							{
								prev.pan = NotePan.PAN_DONE
								addScore(0)
							}
							if (prev.attr == 4)
							{
								val prePrev = prev.prev
								if (prePrev != null)
								{
									while (prePrev.key <= prePrev.dur / 12)
									{
										addScore(0)
										++prePrev.key
									}
									prePrev.pan = NotePan.PAN_DONE
								}
							}
						}
						trackFill[slot.track] = 1.0
						trackDrain[slot.track] = 0.0
						trackActive[slot.track] = true
					}
				}
			}
		}

		// Used only in practice mode: true when the note is overdue and the next note on its track
		// is already past or closer than half the lateness. E.g. note at 1000, time 1100, next at
		// 1140: expect 100, actual 40 < 50, so true.
		fun isNextNoteDue(note: Note, time: Int): Boolean
		{
			if (note.time > time) return false
			if (note.idx >= rmp.tracks[note.track].note.size - 1) return false
			val next = rmp.tracks[note.track].note[note.idx + 1]
			if (next.time < time) return true
			val expect = time - note.time
			val actual = next.time - time
			return actual < expect / 2
		}

		// Late by more than the widest window, e.g. over 200 ms with the defaults.
		fun isMissed(noteTime: Int, currentTime: Int): Boolean
		{
			return currentTime - noteTime > settings.judgeWindows[4]
		}

		fun updateTracks(time: Int)
		{
			// Fever drains the gauge in proportion to elapsed time so a full gauge lasts feverTime
			// ms, e.g. maxGauge 200, feverTime 10000 and deltaTime 16 remove 0.32.
			if (feverActive)
			{
				setGauge(health - maxGauge / settings.feverTime * deltaTime)
				if (health < 0)
				{
					setGauge(0.0f)
					feverActive = false
					gaugeFull = false
				}
			}

			var note: Note
			// Auto play hits each track's current note once it is within judgeWindows[0] ms of
			// being due, always scoring judge index 0.
			if (autoPlay)
			{
				for (trackIdx in 0 until trackCount)
				{
					note = rmp.getJudgingNote(trackIdx, judgeCursor[trackIdx]) ?: continue
					if (judgeCursor[trackIdx] < note.idx)
						judgeCursor[trackIdx] = note.idx
					if (note.time - time <= settings.judgeWindows[0])
					{
						if (note.key > 0)
						{
							if (time > note.time + note.timeDur)
							{
								while (note.key++ <= note.dur / 12)
								{
									addScore(0)
								}
								note.pan = -3

								if (note.isEnd > 0)
								{
									trackDrain[trackIdx] = 2.0
									trackActive[trackIdx] = false
								} else
								{
									val langle = trackDrain[trackIdx]
									trackDrain[trackIdx] = 2.0
									trackActive[trackIdx] = false

									note = note.next ?: continue
									note.pan = -3
									addScore(0)
									if (note.isEnd > 0)
										trackFill[note.toTrack - 3] = 0.0
									else
									{
										val nextNote = note.next
										if (nextNote != null)
										{
											nextNote.pan = 1
											nextNote.key = 1
											trackFill[nextNote.track] = 1.0
											trackDrain[nextNote.track] =
												if (langle < 1) langle else 0.0
											trackActive[nextNote.track] = true
										}
									}
								}
							} else if (time - note.time >= note.key * msPerTick)
							{
								note.key++
								addScore(0)
							}
						} else if (note.attr == 0)
						{
							if (note.time < time)
							{
								note.pan = -3
								addScore(0)
								trackFill[trackIdx] =
									0.0
							}
						} else if (note.attr == 3)
						{
							if (note.dur == 0)
							{
								if (note.pan == -1)
								{
									rmp.pan(note, 1, 2)
									trackFill[trackIdx] = 1.0
									trackDrain[trackIdx] = 0.0
									trackActive[trackIdx] = true
								}
								if (note.time < time)
								{
									note.pan = -3
									addScore(0)
									if (note.isEnd > 0)
									{
										trackFill[note.toTrack - 3] = 0.0
										trackActive[note.toTrack - 3] = false
									} else
									{
										val nextNote = note.next ?: continue
										nextNote.key = 1
										trackFill[nextNote.track] = 1.0
										trackDrain[nextNote.track] =
											if (trackDrain[trackIdx] < 1) trackDrain[trackIdx] else 0.0
										trackActive[nextNote.track] = true
									}
									trackDrain[trackIdx] = 2.0
									trackActive[trackIdx] = false
								}
							} else
							{
								if (note.time < time)
								{
									note.pan = 1
									note.key = 1
									addScore(0)
									trackFill[trackIdx] = 1.0
									trackDrain[trackIdx] = 0.0
									trackActive[trackIdx] = true
								}
							}
						}
					}
				}
			} else
			{
				for (trackIdx in 0 until trackCount)
				{
					note = rmp.getJudgingNote(trackIdx, judgeCursor[trackIdx]) ?: continue
					// The pointer holding this note has lost its slot, so a release is run through
					// handleTouchEvent; eventId is pan - 1 because handleTouchEvent adds 1 to get
					// the pointer id.
					if (note.pan > 0 && noteSlots.getSlot(note.pan) == null)
					{
						// the pointer holding this note has no slot any more: release it
						noteSlots.addSlot(note.pan, trackIdx, time)
						handleTouchEvent(2, note.pan - 1, -1, -1)
						continue
					}

					if (judgeCursor[trackIdx] < note.idx)
						judgeCursor[trackIdx] = note.idx

					// An unheld note past the widest window is a miss; in practice mode a
					// zero-length note is also missed once isNextNoteDue says the next note is
					// closer.
					if ((note.attr == 0 || note.attr == 3 && note.pan == -1)
						&& (isMissed(note.time, time)
						|| practiceMode && note.dur == 0 && isNextNoteDue(note, time))
					)
					{
						// MISS
						rmp.pan(note, -2, -1)
						addScore(5)

					} else if (note.attr == 3 && note.dur == 0 && isMissed(note.time, time))
					{
						rmp.pan(note, -2, -1)
						addScore(5)

						trackDrain[trackIdx] = 2.0
						trackActive[trackIdx] = false

					} else
					{
						if (note.attr == 4 && note.dur == 0 && note.isEnd == 0
							&& note.next != null && note.time + note.next!!.timeDur < time
						)
						{
							rmp.pan(note, -2, -1)
							if (practiceMode)
							{
								addScore(5)
							}
							trackDrain[trackIdx] = 2.0
							trackActive[trackIdx] = false
							continue
						}

						if (note.attr == 4 && isMissed(note.time, time))
						{
							if (note.dur == 0)
							{
								rmp.pan(note, -2, -1)
								if (practiceMode)
								{
									addScore(5)
								}
								trackDrain[trackIdx] = 2.0
								trackActive[trackIdx] = false
								continue
							}

							if (note.key == 0 && note.prev != null)
							{
								val prevNote = note.prev!!
								rmp.pan(prevNote, -2, -1)
								if (practiceMode || note.prev!!.attr == 3)
								{
									addScore(5)
								}
								trackDrain[note.prev!!.track] = 2.0
								trackActive[note.prev!!.track] = false
								continue
							}
						}

						// A hold in progress: past its end all remaining ticks are scored and the
						// hold passes to the next linked note, otherwise one tick is scored per
						// msPerTick.
						if (note.dur > 0 && note.key > 0)
						{
							if (time > note.time + note.timeDur)
							{
								while (note.key <= note.dur / 12)
								{
									addScore(0)
									note.key++
								}
								if (note.isEnd > 0)
								{
									trackDrain[trackIdx] = 2.0
									trackActive[trackIdx] = false
								} else if (note.next != null)
								{
									rmp.pan(note.next!!, note.pan, 2)
								}
								note.pan = -3
							} else
							{
								if (time - note.time >= note.key * msPerTick)
								{
									note.key++
									addScore(0)
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Finds the first judge window that contains the difference between *due* and *ms*.
		 * @param due the expected time
		 * @param ms the actual time
		 * @return the index in judgeWindows where diff < judgeWindows[it];
		 * if none does, 5 when ms > due, else -2.
		 */
		fun findWindow(due: Int, ms: Int): Int
		{
			// E.g. with the default windows and due 1000: ms 1060 gives diff 60 and index 2, ms
			// 1300 gives 5, ms 700 gives -2.
			val diff = Math.abs(due - ms)
			val judgeWindows = settings.judgeWindows
			for (j in judgeWindows.indices)
			{
				if (diff < judgeWindows[j])
				{
					return j
				}
			}
			return if (ms > due)
			{
				5
			} else
			{
				-2
			}
		}

		// addScore increments combo before calling this, so the first hit of a run uses row 0;
		// combos 21..50 use row 1, 51..100 row 2 and above 100 row 3.
		fun scoreFor(judgeIndex: Int): Int
		{
			return scoreTable[
				if (combo in 1..20) 0
				else if (combo in 21..50) 1
				else if (combo in 51..100) 2
				else 3
			][judgeIndex]
		}

		// Negative indices (e.g. -2 from findWindow) change nothing except the final life check.
		fun addScore(judgeIndex: Int)
		{
			var judgeIndex = judgeIndex
			val i: Int
			if (judgeIndex >= 0)
			{
				// During fever every non-miss counts as index 0, and a miss neither breaks the
				// combo nor costs life, though it is still counted.
				i = if (judgeIndex < 5 && feverActive) 0 else judgeIndex
				if (i == 5)
				{
					if (!feverActive)  // MISS
					{
						combo = 0
						addLife(settings.missHealth)
					}
				} else
				{
					if (++combo > maxCombo)
					{
						maxCombo = combo
					}
					score += scoreFor(i)
					addLife(settings.comboHealth)
				}
				judgeCounts[i]++
				hitFlash = 6f
				lastJudge = judgeFrames[i]
				judgeIndex = i
			}

			// The gauge only fills while it is not full and fever is off; once full, fever starts
			// at once with autoFever or waits for a tap handled by handleTouch.
			if (judgeIndex >= 0 && !gaugeFull && !feverActive)
			{
				setGauge(health + healthDeltas[judgeIndex])
				if (health >= maxGauge)
				{
					if (settings.feverTime == 0)
						setGauge(0f)
					gaugeFull = true
					if (settings.autoFever)
					{
						feverActive = true
					}
				}
			}

			// finished guards so the result is written once when life runs out.
			if (!finished && life <= 0)
			{
				finished = true
				writeResult()
				pause()
			}
		}
	}  // end of Judge class

	// Must be declared before settings, because Settings reads prefs in its init and properties
	// initialize in declaration order.
	val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
	val settings = Settings()
	// With noteSpeedType the scroll speed is divided by playback speed, e.g. 4 at speed 2 becomes
	// 2.
	val scrollSpeed = if (settings.noteSpeedType)
	{
		scrollSpeedParam / speed
	} else
	{
		scrollSpeedParam
	}

	// Five levels per step, e.g. level 7 gives 5 tracks; jz has tables for 4, 5 and a default for
	// any other count.
	val trackCount = level / 5 + 4

	// Changed only through setLife so lifeRatio stays in step.
	private var life = settings.maxHealth
	var lifeRatio = 1f
	private fun setLife(value: Float)
	{
		life = value
		lifeRatio = value / settings.maxHealth
	}

	private val player = MediaPlayer()
	// The loaded chart is changed in place by prepare, mirrorTracks, reverseNotes and judging.
	val rmp: Rmp = RmpLoader.load(songInfo.getRmpFile(context, level))
	var combo = 0
	var maxCombo = 0
	/** Current score. */
	var score = 0
	var lastJudge = 3
	private var feverActive = false

	private var gaugeFull = false
	private var health = 0f
	var healthRatio = 0f
	/** Fever gauge capacity, set from the chart once the audio is prepared. */
	private var maxGauge = 100f
	// One counter per judge index 0..5; writeResult reads them.
	private val judgeCounts = IntArray(judgeWindows.size + 1)
	/** last note index which has been judged, per track */
	private val judgeCursor = IntArray(trackCount)

	// Milliseconds per hold tick, a quarter of a beat: tempo 120 gives 125 ms. One tick equals 12
	// units of note.dur, which is why completeness checks use dur / 12.
	val msPerTick = 15000.0f / rmp.tempo.toFloat()

	val trackHeld = BooleanArray(trackCount)
	// Written by judging: fill is set to 1.0 when a hold starts and 0.0 on a finished hit, drain
	// to 0.0 on a hold start and 2.0 on release; 1.0 and 2.0 are the idle values restored by
	// restart.
	val trackFill = DoubleArray(trackCount)
	val trackDrain = DoubleArray(trackCount)
	val trackActive = BooleanArray(trackCount)
	init
	{
		Arrays.fill(trackFill, 1.0)
		Arrays.fill(trackDrain, 2.0)
	}

	private val noteSlots = NoteSlots()

	// View size in pixels used to map touches to -1..1; must be set before any touch handler
	// divides by it.
	var w01: Int = 0
	var h01: Int = 0
	/** Lane boundary lines as (k, b) pairs in normalized screen coordinates. */
	var jz = when (trackCount)
	{
		// Pairs read by findZone: the first and last pairs are the outer edges and the middle ones
		// the boundaries between tracks, so there are trackCount + 1 pairs; a k of 0 makes
		// isAboveLine compare x against b.
		4 -> floatArrayOf(
			2f, 1.38f,
			4.2153f, 1.2803f, 0f, 0f, -4.1613f, 1.2767f,
			-2f, 1.36f
		)

		5 -> floatArrayOf(
			2f, 1.38f,
			3.3714f, 1.268f, 10.0932f, 1.2877f, -10.3834f, 1.2959f, -3.3819f, 1.2689f,
			-2f, 1.36f
		)

		else -> floatArrayOf(
			2f, 1.38f,
			2.9535f, 1.2171f, 5.7829f, 1.1937f, 0f, 0f,
			-5.9798f, 1.2003f, -2.9778f, 1.2189f,
			-2f, 1.36f
		)
	}
	// Starts at startTime; update() keeps it in step with the player and never moves it backwards.
	var elapsed = startTime
	var offsetMs = 0
	/** delay in ms */
	private var offsetRawF = 0f
	// Milliseconds the position advanced in the last update(), used by the fever drain; pause()
	// resets it to 0.
	var deltaTime = 0
	// Playback progress from 0 to 1, counted from 1 down when reversePlay is set.
	var ratio = 0f
	// Set to 6 by each judgment in addScore.
	var hitFlash = 0f

	// Steps used by pause() to round the track fill and drain values, e.g. 0.37 * 8 = 2.96 rounds
	// to 3, giving 0.375.
	var quantizeCoarse = 8
	var quantizeFine = 16

	/**
	 * Playback state, see [PlayState].
	 */
	var state = 0
	var finished = false
	private val judge = Judge()

	// Must be assigned before restart() runs, or the lateinit access throws.
	lateinit var onRestart: () -> Unit

	// Resets scoring and notes in place but keeps mirror and reverse changes already applied to
	// the chart; state becomes 2 only once the seek to 0 completes, and elapsed is 0 even when
	// startTime was set.
	fun restart()
	{
		elapsed = 0
		ratio = if (reversePlay) 1f else 0f
		Arrays.fill(judgeCursor, 0)
		Arrays.fill(judgeCounts, 0)
		setLife(settings.maxHealth)
		finished = false
		combo = 0
		maxCombo = 0
		score = 0
		setGauge(0f)
		feverActive = false
		gaugeFull = false
		hitFlash = 0f
		Arrays.fill(trackFill, 1.0)
		Arrays.fill(trackDrain, 2.0)
		Arrays.fill(trackActive, false)
		Arrays.fill(trackHeld, false)

		noteSlots.resetJudged()
		onRestart.invoke()
		rmp.forEachAllNotes { note ->
			note.pan = -1
			note.key = 0
		}
		player.setOnSeekCompleteListener { state = 2 }
		player.seekTo(0)
	}

	/**
	 * Shift the timing offset by *rawDelta* scaled by the scroll speed.
	 *
	 * @param rawDelta the amount to shift
	 */
	fun scrollBy(rawDelta: Float)
	{
		// Divides by scroll speed, e.g. a rawDelta of 30 at speed 3 shifts the offset by 10 ms.
		setRawOffset(offsetRawF + rawDelta / scrollSpeed)
	}

	fun setVideoSurface(surfaceTexture: SurfaceTexture)
	{
		val surface = Surface(surfaceTexture)
		player.setSurface(surface)
		surface.release()
	}

	/**
	 * Prepares the chart and the audio.
	 *
	 * @param onMp3Prepared called once the player is prepared
	 */
	fun prepare(onMp3Prepared: () -> Unit)
	{
		// Order matters: notes are reset before mirroring, and reversal waits for the prepared
		// listener because it needs the audio duration.
		setRawOffset(prefs.getInt("gameDelay", 0).toFloat())
		rmp.fixRmp()
		for (i in 0 until trackCount)
		{
			for (note in rmp.tracks[i].note)
			{
				note.pan = -1
				note.key = 0
				if (!reversePlay &&
					(note.attr > 0) && (note.dur == 0) && (note.isEnd > 0)
				)
				{
					// A zero-length slide end gets a target one track away in its direction: track
					// 2 with toTrack 7 (target 4) becomes toTrack 6 (target 3).
					note.toTrack = note.track + 3 + if (note.toTrack - note.track - 3 > 0) 1 else -1
				}
			}
		}
		if (mirror)
		{
			mirrorTracks()
		}
		// Notes before startTime are marked done so they are neither judged nor missed.
		if (startTime > 0)
		{
			rmp.forEachAllNotes { note ->
				if (note.time < startTime)
				{
					if (note.attr != 0 && note.dur != 0)
					{
						rmp.pan(note, -3, -1)
					} else
					{
						rmp.pan(note, -3, -1)
					}
				}
			}
		}
		player.setOnCompletionListener { state++ }
		// From here state goes from 0 to 1 either at once or after the seek to startTime
		// completes.
		player.setOnPreparedListener { mp ->
			rmp.durationTime = mp.getDuration()
			if (reversePlay)
			{
				reverseNotes()
				ratio = 1f
			}
			// The gauge capacity is 40% of calcAllCombo(), e.g. 500 gives 200.
			maxGauge = rmp.calcAllCombo() * 0.4f
			onMp3Prepared.invoke()
			if (startTime > 0)
			{
				ratio = startTime.toFloat() / player.getDuration()
				if (reversePlay)
				{
					ratio = 1 - ratio
				}
				player.setOnSeekCompleteListener { state++ }
				player.seekTo(startTime)
			} else
			{
				state++
			}
		}
		val mp3File = songInfo.getFile(context, if (isMp4) ".mp4" else ".mp3")

		// The MP3 or MP4 is played directly unless reversed playback or the cache is wanted; a
		// cached WAV is reused only if it exists, has the same reverse flag, and either belongs to
		// this song or ignoreCache is set.
		if (!reversePlay && !useCache)
		{
			loadAudio(mp3File)
		} else
		{
			val wavFile = File(context.cacheDir, "MusicCache.wav")
			if (wavFile.exists() && prefs.getBoolean(
					"lastWavReverse",
					false
				) == reversePlay && (ignoreCache || prefs.getString("lastWav", "") == songInfo.songPath)
			)
			{
				loadAudio(wavFile)
			} else
			{
				AudioTools.decodeToWav(
					mp3File.getPath(),
					wavFile.getPath(),
					reversePlay
				) { srcFile ->
					handler.postDelayed({
						// The cache key is written after decoding finishes, so a decode that never
						// completes leaves the old key.
						prefs.edit().apply {
							putString("lastWav", songInfo.songPath)
							putBoolean("lastWavReverse", reversePlay)
							apply()
						}
						loadAudio(srcFile)
					}, 50L)
				}
			}
		}
	}

	/**
	 * Mirror tracks.
	 */
	fun mirrorTracks()
	{
		// Swaps both the array slots and each track's own track number, then renumbers every note
		// by its new index.
		val last = trackCount - 1
		for (i in 0 until trackCount / 2)
		{
			val tempTrack = rmp.tracks[i].track
			rmp.tracks[i].track = rmp.tracks[last - i].track
			rmp.tracks[last - i].track = tempTrack

			val temp = rmp.tracks[i]
			rmp.tracks[i] = rmp.tracks[last - i]
			rmp.tracks[last - i] = temp
		}
		for ((t, track) in rmp.tracks.withIndex())
		{
			for (note in track.note)
			{
				note.track = t
				if (note.attr > 0)
				{
					// toTrack holds the target plus 3, so the mirrored target plus 3 is trackCount
					// + 5 - toTrack; with 4 tracks, toTrack 3 (target 0) becomes 6 (target 3).
					note.toTrack = trackCount + 5 - note.toTrack
				}
			}
		}
	}

	// Outside auto play, any change in hold state also clears trackActive for that track.
	fun setTrackHeld(track: Int, held: Boolean)
	{
		trackHeld[track] = held
		if (!autoPlay)
		{
			trackActive[track] = false
		}
	}

	// Only acts while playing; fill and drain are rounded to the quantize steps and errors from
	// player.pause() are ignored.
	fun pause()
	{
		if (state == PlayState.STATE_PLAYING)
		{
			state = PlayState.STATE_PAUSED
			deltaTime = 0

			AudioTools.log("game paused in ${elapsed}")
			for (i in 0 until trackCount)
			{
				trackFill[i] =
					Math.rint(trackFill[i] * quantizeCoarse)
						.toInt().toDouble() / quantizeCoarse
				trackDrain[i] = Math.rint(trackDrain[i] * quantizeFine)
					.toInt().toDouble() / quantizeFine
			}

			try
			{
				player.pause()
			} catch (e: Exception)
			{
			}
		}
	}

	// Playback params are set before prepareAsync, so speed and pitch apply from the first frame.
	private fun loadAudio(file: File)
	{
		player.setDataSource(file.getPath())
		val pmData = PlaybackParams()
		pmData.speed = speed
		pmData.pitch = pitch
		player.playbackParams = pmData
		player.prepareAsync()
	}

	private fun writeResult()
	{
		// Rank by share of rmp.maxScore(): with a maximum of 100000, a score of 96000 is S;
		// perfect adds up indices 1 to 3.
		val mx = rmp.maxScore()
		val rank = when
		{
			score >= mx * 0.995 -> "SSS"
			score >= mx * 0.975 -> "SS"
			score >= mx * 0.95 -> "S"
			score >= mx * 0.9 -> "A"
			score >= mx * 0.8 -> "B"
			score >= mx * 0.6 -> "C"
			else -> "D"
		}
		context.setResult(
			Activity.RESULT_OK, Intent().putExtra("judgment", rank)
				.putExtra("sPerfect", judgeCounts[0])
				.putExtra("perfect", judgeCounts[1] + judgeCounts[2] + judgeCounts[3])
				.putExtra("good", judgeCounts[4]).putExtra("miss", judgeCounts[5])
				.putExtra("score", score).putExtra("maxCombo", maxCombo)
		)
	}

	/**
	 * @return jacket picture file path
	 */
	fun getJacketPath(): String
	{
		// The _ipad.jpg picture is preferred when it exists, otherwise the plain .jpg path is
		// returned whether or not that file exists.
		val ipadJpgFile = songInfo.getFile(context, "_ipad.jpg")
		return if (ipadJpgFile.exists())
		{
			ipadJpgFile.getPath()
		} else
		{
			songInfo.getFile(context, ".jpg").getPath()
		}
	}

	fun setRawOffset(newOffset: Float)
	{
		// Clamped to ±10000 ms and rounded for offsetMs, e.g. 12.6 gives 13.
		offsetRawF = max(-10000f, min(10000f, newOffset))
		offsetMs = Math.rint(offsetRawF.toDouble()).toFloat().toInt()
	}

	private fun setGauge(gauge: Float)
	{
		// The ratio uses the unclamped value while health is capped at maxGauge; it can drop below
		// 0, which updateTracks checks.
		healthRatio = gauge / maxGauge
		health = min(gauge, maxGauge)
	}

	/**
	 * Play the game.
	 */
	fun play()
	{
		player.start()
		// STATE_PLAYING.
		state = 65
	}

	/**
	 * Return whether position is on the left swipe zone.
	 *
	 * @param x position x
	 * @param y position y
	 * @return true if x&lt;-0.85f and y>0.8f.
	 */
	fun isLeftSwipe(x: Int, y: Int): Boolean
	{
		// Maps pixels to -1..1 with y pointing up, so y > 0.8 is the top strip; e.g. with w01
		// 1000, x 50 gives -0.9.
		val xf = x * 2f / w01 - 1
		val yf = 1 - y * 2f / h01
		return xf < -0.85f && yf > 0.8f
	}

	/**
	 * Return whether position is on the right swipe zone.
	 *
	 * @param x position x
	 * @param y position y
	 * @return true if x>0.85f and y>0.8f.
	 */
	fun isRightSwipe(x: Int, y: Int): Boolean
	{
		val xf = x * 2f / w01 - 1
		val yf = 1 - y * 2f / h01
		return xf > 0.85f && yf > 0.8f
	}

	/**
	 * Return whether position is on center tap (not swipe).
	 *
	 * @param x position x
	 * @param y position y
	 * @return true if -0.1f&lt;x&lt;0.1f and y>0.8f.
	 */
	fun isCenterTap(x: Int, y: Int): Boolean
	{
		val xf = x * 2f / w01 - 1
		val yf = 1 - y * 2f / h01
		return Math.abs(xf) < 0.1f && yf > 0.8f
	}

	/**
	 * Stops and releases the player, stores the result if not yet stored
	 * and finishes the activity.
	 */
	fun release()
	{
		// Set above every PlayState value before the player is torn down; player errors are
		// ignored so the result and finish still happen.
		state = 129
		try
		{
			if (player.isPlaying())
			{
				player.pause()
			}
			player.reset()
			player.release()
		} catch (e: Exception)
		{
		}
		if (!finished)
		{
			writeResult()
		}
		// Finishing is posted to the handler rather than done in this call.
		handler.post { context.finish() }
	}

	/**
	 * Advances the play position from the player and judges the tracks.
	 */
	fun update()
	{
		if (player.isPlaying())
		{
			val last = elapsed
			// max() keeps time monotonic if the player reports a slightly earlier position.
			val position = max(player.getCurrentPosition(), last)
			elapsed = position
			deltaTime = position - last
			ratio = if (reversePlay) 1 - position.toFloat() / rmp.durationTime
			else position.toFloat() / rmp.durationTime
			judge.updateTracks(elapsed - offsetMs)
		}
	}

	/**
	 * Find the track which contains x,y position.
	 *
	 * @param x position x
	 * @param y position y
	 * @return the track number within `0 until trackCount`,
	 * or -1 if not found.
	 */
	fun findZone(x: Int, y: Int): Int
	{
		// Only paused or playing games map touches to tracks; otherwise -1.
		if (state == PlayState.STATE_PAUSED || state == PlayState.STATE_PLAYING)
		{
			val xf = x * 2f / w01 - 1
			val yf = 1 - y * 2f / h01
			// Left of the outer left edge: only the lower part (yf < 0.2) still counts as track 0.
			if (isAboveLine(
					xf, yf, jz[0],
					jz[1]
				)
			)
			{
				return if (yf < 0.2f)
				{
					0
				} else
				{
					-1
				}
			} else
			{
				// The first boundary the point lies on the checked side of gives the track; a
				// point past all of them falls to the last track if low enough.
				for (j in 1..trackCount)
				{
					// j = 1 .. trackCount
					// i = 0 .. trackCount-1
					if (isAboveLine(
							xf, yf, jz[j * 2],
							jz[j * 2 + 1]
						)
					)
					{
						return j - 1
					}
				}
				return if (yf < 0.2f)
				{
					trackCount - 1
				} else
				{
					-1
				}
			}
		} else
		{
			return -1
		}
	}

	/**
	 * Given a line y = k * x + b, check on which side the dot (x, y) lies.
	 * For k == 0 the check is x &lt; b.
	 *
	 * @param x x to check
	 * @param y y to check
	 * @param k gradient
	 * @param b offset
	 * @return whether (x, y) lies on the checked side of the line
	 */
	fun isAboveLine(x: Float, y: Float, k: Float, b: Float): Boolean
	{
		// With k > 0 this returns y > k * x + b, with k < 0 it returns y <= k * x + b; e.g. k 2, b
		// 1.38 and point (-1, 0) gives 0 > -0.62, true.
		if (k == 0f)
		{
			return x < b
		} else
		{
			return k > 0 == y > k * x + b
		}
	}

	// Returns false only when the touch was not used, so the caller may treat it as a note touch;
	// the pointer is flagged 2 first so its later moves are not judged.
	fun handleTouch(pointerId: Int, x: Int, y: Int): Boolean
	{
		judge.judgedNotes[pointerId] = 2
		if (isLeftSwipe(x, y) && state == PlayState.STATE_PAUSED)
		{
			// Left swipe while paused ends the game; right swipe toggles pause, restarting instead
			// when a finished practice game is resumed.
			state = PlayState.STATE_FINISHED
		} else if (isRightSwipe(x, y))
		{
			when (state)
			{
				PlayState.STATE_PLAYING ->
				{
					pause()
				}

				PlayState.STATE_PAUSED ->
				{
					if (practiceMode && finished)
					{
						restart()
					} else
					{
						play()
					}
				}
			}
		} else if (isCenterTap(x, y))
		{
			if (state == PlayState.STATE_PAUSED)
			{
				restart()
			}
		} else if (elapsed != 0 && elapsed != startTime)
		{
			if (state != PlayState.STATE_PLAYING || !gaugeFull || feverActive || x >= w01 / 2)
			{
				return false
			}
			feverActive = true
		} else
		{
			play()
		}
		return true
	}

	// action: 0 = down, 1 = move, 2 = up
	fun handleTouchEvent(action: Int, eventId: Int, x: Int, y: Int)
	{
		val time = elapsed - offsetMs
		// Pointer ids start at 1 because positive pan values mean a held note; an eventId of -1
		// would give 0, so it maps to 9999.
		val pointerId = when
		{
			eventId + 1 == 0 ->
			{
				9999
			}

			else -> eventId + 1
		}
		val track = findZone(x, y)

		if (state == PlayState.STATE_PAUSED)
		{
			when (action)
			{
				0 ->
				{
					// While paused, a touch not used by handleTouch still records a slot so a
					// later hold has a track.
					if (!handleTouch(pointerId, x, y) && track >= 0)
					{
						noteSlots.addSlot(pointerId, track, time)
					}
				}

				2 ->
				{
					noteSlots.removeSlot(pointerId)
				}
			}
		} else if (state == PlayState.STATE_PLAYING)
		{
			when (action)
			{
				0 ->
				{
					// A down outside every track can only be a swipe, centre tap or fever trigger.
					if (-1 == track)
					{
						handleTouch(pointerId, x, y); return
					}
					noteSlots.addSlot(pointerId, track, time)
					setTrackHeld(track, true)
					judge.judgeNote(pointerId, action)
				}

				1 ->
				{
					val slot = noteSlots.getSlot(pointerId) ?: return
					val dstTrack = track
					// Moves are only judged when the pointer crosses into a different valid track.
					if (-1 == dstTrack) return

					val srcTrack = slot.track
					if (srcTrack == dstTrack) return

					// The old track is released only if no other pointer still holds it.
					if (noteSlots.isTrackFree(srcTrack, pointerId))
					{
						setTrackHeld(slot.track, false)
					}
					noteSlots.updateSlot(pointerId, dstTrack, time, 1)
					setTrackHeld(dstTrack, true)

					judge.judgeNote(pointerId, action)
				}

				2 ->
				{
					val slot = noteSlots.getSlot(pointerId) ?: return

					// Releasing outside the tracks keeps the slot's last track so the release is
					// judged there.
					if (-1 == track)
					{
						val updated = noteSlots.updateSlot(pointerId, slot.track, time, 2)!!
						if (noteSlots.isTrackFree(updated.track, pointerId))
						{
							setTrackHeld(updated.track, false)
						}
					} else
					{
						noteSlots.updateSlot(pointerId, track, time, 2)
						if (noteSlots.isTrackFree(track, pointerId))
						{
							setTrackHeld(track, false)
						}
					}

					// The slot is removed only after judging, because judgeNote reads it.
					judge.judgeNote(pointerId, action)
					noteSlots.removeSlot(pointerId)
				}
			}
		}
	}

	fun reverseNotes()
	{
		val musLengthTime = rmp.durationTime
		// Ticks here are 1/12 of msPerTick, matching dur / 12: tempo 120 and 60000 ms give 5760.
		val musLengthTick = (rmp.tempo * musLengthTime / 1250).toInt()
		// musLengthTime: length in ms, musLengthTick: length in ticks
		val newTracks = Array(trackCount) { ArrayList<Note>(0) }

		rmp.forEachAllNotes { note ->
			note.prev = null
			note.next = null

			// Single points map t to length - t; parts with duration start at length - t -
			// duration so they end where they used to begin. Attr 3 starts become attr 4 ends and
			// ends become attr 3 starts.
			if (note.attr == 0)
			{
				note.tick = musLengthTick - note.tick
				note.time = musLengthTime - note.time
				newTracks[note.track].add(note)
			} else if (note.attr == 3 && note.isEnd > 0)
			{
				if (note.dur == 0)
				{
					note.tick = musLengthTick - note.tick
					note.time = musLengthTime - note.time
				} else
				{
					note.tick = musLengthTick - note.tick - note.dur
					note.time = musLengthTime - note.time - note.timeDur
				}
				newTracks[note.track].add(note)
			} else if (note.dur > 0)
			{
				note.tick = musLengthTick - note.tick - note.dur
				note.time = musLengthTime - note.time - note.timeDur
				if (note.attr == 3)
				{
					note.attr = 4
					note.isEnd = 1
				} else if (note.isEnd > 0)
				{
					note.attr = 3
					note.isEnd = 0
				}
				newTracks[note.track].add(note)
			} else
			{
				// swap start and end tracks
				val t = note.track
				// Zero-length slides also swap start and end tracks, so the note moves to the
				// track it used to end on.
				note.track = note.toTrack - 3
				note.toTrack = t + 3
				note.tick = musLengthTick - note.tick
				note.time = musLengthTime - note.time
				if (note.attr == 3)
				{
					note.attr = 4
					note.isEnd = 1
				} else if (note.isEnd > 0)
				{
					note.attr = 3
					note.isEnd = 0
				}
				newTracks[note.track].add(note)
			}
		}


		for (i in 0 until trackCount)
		{
			if (newTracks[i].size > 1)
			{
				// Notes are regrouped by new track and sorted by tick, then idx is rewritten
				// because judging indexes notes by idx.
				newTracks[i].sortWith { a, b ->
					compareValues(a.tick, b.tick)
				}
			}

			// set idx field
			newTracks[i].forEachIndexed { j, note ->
				note.idx = j
				if (note.attr > 0 && note.dur == 0 && note.isEnd > 0)
				{
					// Same neighbour-target adjustment as in prepare, applied after reversal.
					note.toTrack = i + 3 + if (note.toTrack - i - 3 > 0) 1 else -1
				}
			}
			rmp.tracks[i].note.clear()
			rmp.tracks[i].note.addAll(newTracks[i])
		}
		// fixRmp runs again on the rebuilt track lists.
		rmp.fixRmp()
	}

}
