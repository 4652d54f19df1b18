/*
 * Reacts to radio choices in the maker config dialog by writing the result into the owner. Mode 0
 * reads a key count, resizes notes and lanes, and adds or trims tracks in owner.rmp to match; any
 * other mode maps the checked id to a difficulty index.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.RadioGroup
import ixlalor.rhythmmasterplus.StringIds
import ixlalor.rhythmmasterplus.ViewIds
import ixlalor.rhythmmasterplus.data.Note
import ixlalor.rhythmmasterplus.data.Track

class MakerSelectionListener(
    val owner: RmpMakerConfigDialog,
    val mode: Int
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when(mode) {
            0 -> {
                var keynum = 0
                // Any id other than the 5- or 6-key buttons means 4 keys.
                keynum = if (checkedId == ViewIds.rc_keynum_5) 5
                else if (checkedId == ViewIds.rc_keynum_6) 6
                else 4

                // Integer division: a 1000-wide view with 6 keys gives trackwidth 166 and noteSize
                // 132.
                val trackwidth = owner.viewWidth / keynum
                owner.noteSize = trackwidth * 4 / 5
                owner.baseWidth = trackwidth

                owner.rmp.apply {
                    // With no tracks yet, only the sizes and lanes change.
                    if(tracks.isNotEmpty())
                        if(keynum > owner.lanes) {
                            // more keys: append the missing tracks
                            for(i in owner.lanes until keynum) {
                                // Going from 4 to 6 lanes builds Track(7) and Track(8).
                                tracks.add(Track(i+3))
                            }
                        } else if (keynum < owner.lanes) {
                            // fewer keys: drop the notes of the removed tracks, then the tracks
                            for(i in keynum until owner.lanes) {
                                // Removals are collected first so removeNote does not run during
                                // the forEach over this note list.
                                val toRemove = ArrayList<Note>()
                                tracks[i].note.forEach { note ->
                                    if (note.attr == 4) {
                                        // An attr 4 note whose toTrack equals its track plus 3
                                        // removes its prev note and makes the note before that the
                                        // end of its chain; other attr 4 notes stay.
                                        if (note.track+3 == note.toTrack) {
                                            toRemove.add(note.prev!!)
                                            if (note.prev!!.prev != null) {
                                                note.prev!!.prev!!.next = null
                                                note.prev!!.prev!!.isEnd = 1
                                            }
                                        }
                                    } else toRemove.add(note)
                                }
                                toRemove.forEach { t ->
                                    removeNote(t)
                                }
                            }
                            tracks.removeIf(TrackAboveKeyFilter(keynum))
                        }
                }
                // Lanes is updated last because the loops above compare against the old lane
                // count.
                owner.lanes = keynum
                owner.selectedIndex = -1

                owner.trackFilterButton?.text = owner.activity.getString(StringIds.maker_track_all)
            }
            else -> {
                // The four difficulty buttons map to 1 through 4; any other id gives 0.
                var difficulty = when(checkedId) {
                    ViewIds.rc_diff_nm -> 1
                    ViewIds.rc_diff_hd -> 2
                    ViewIds.rc_diff_mx -> 3
                    ViewIds.rc_diff_sp -> 4
                    else -> 0
                }
                owner.difficultyIndex = difficulty
            }
        }
    }
}
