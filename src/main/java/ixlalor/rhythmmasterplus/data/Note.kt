/*
 * Holds one note whose fields map to JSON, with time_dur renamed. It derives an end time and a
 * numeric type code from attr, isEnd and dur. It sorts by tick, and uses its prev and next links
 * to order notes that share a tick.
 */
package ixlalor.rhythmmasterplus.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Note : Comparable<Note> {
    var time = 0

    @SerializedName("time_dur")
    var timeDur = 0

    var volume = 0

    var pan = 0

    var toTrack = 0

    var attr = 0

    @Expose(deserialize = false, serialize = false)
    var track = 0

    var key = 0

    var dur = 0

    var isEnd = 0

    var tick = 0

    var idx = 0

    @Expose(deserialize = false, serialize = false)
    var next: Note? = null

    @Expose(deserialize = false, serialize = false)
    var prev: Note? = null

    /**
     * The end time is the start plus the duration, so time 1000 with timeDur 250 gives 1250.
     */
    fun endTime() = time + timeDur

    /**
     * Sorts by ascending tick. At an equal tick, a note sorts after its prev link and before its
     * next link, and otherwise by track.
     */
    override fun compareTo(other: Note): Int {
        return when {
            tick != other.tick -> tick - other.tick
            prev == other -> 1
            next == other -> -1
            else -> track - other.track
        }
    }

    /**
     * Any attr other than 3 or 4 gives 0. Each branch adds 1 when dur is 0, else 2. For example,
     * attr 4 with isEnd 1 and dur 5 gives 160+2=162.
     */
    fun getImdType(): Int {
        var type = 0
        when (attr) {
            3 -> {
                if (isEnd == 0) {
                    type = 96
                }
                type += if (dur == 0) 1 else 2
            }
            4 -> {
                type = if (isEnd == 0) 32 else 160
                type += if (dur == 0) 1 else 2
            }
        }
        return type
    }

    override fun toString(): String {
        return "{" +
                "\"tick\":" + tick + "," +
                "\"key\":" + 0 + "," +
                "\"dur\":" + dur + "," +
                "\"isEnd\":" + isEnd + "," +
                "\"toTrack\":" + toTrack + "," +
                "\"volume\":" + volume + "," +
                "\"pan\":" + pan + "," +
                "\"attr\":" + attr + "," +
                "\"time\":" + time + "," +
                "\"time_dur\":" + timeDur + "," +
                "\"idx\":" + idx +
                "}"
    }
}
