/*
 * Holds one numbered track and its list of Note objects, and writes them as a JSON-like string.
 */
package ixlalor.rhythmmasterplus.data

class Track (trackId: Int = 0 ) {
    var track = 0
    var note = ArrayList<Note>()

    init {
        track = trackId
    }
    override
    fun toString(): String {
        return StringBuilder().run {
            // The JSON text is built by hand, with each Note's own toString inserted and joined by
            // commas.
            append("{\"track\":$track,")
            append("\"note\":[${ArrayList<String>().apply {
                note.forEach { note ->
                    add(note.toString())
                }
            }.joinToString(",")}")
            append("]")
            append("}")
        }.toString()
    }
}
