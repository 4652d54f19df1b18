/*
 * Loads the ixlalor song list from its JSON file, returning no songs when the file is absent or
 * parses to null; malformed JSON is not caught here.
 */
package ixlalor.rhythmmasterplus.data

import android.content.Context
import com.google.gson.Gson
import java.io.File

object SongLoader {

    fun loadIxlalorSongs(context: Context): Array<Song> {
        val file = File(
            context.filesDir,
            "mrock_song_ixlalor_v2.json"
        )

        if (!file.isFile)
            return emptyArray()

        return Gson().fromJson(String(file.readBytes()), Array<SongInfoIxlalor>::class.java)?.toList()?.toTypedArray<Song>()
            ?: emptyArray()
    }

}
