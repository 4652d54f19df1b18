/*
 * Reads the locally added song list from a JSON array in the app's files directory, creating the
 * file holding an empty array on first use, and returns its entries as Song objects.
 */
package ixlalor.rhythmmasterplus.data

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

object LocalSongLoader {

    fun loadLocalSongs(context: Context): Array<Song> {
        val file = File(
            context.filesDir,
            "mrock_song_local.json"
        )

        if (!file.exists()) {
            val dir = file.parentFile!!
            if (!dir.exists()) dir.mkdirs()
            file.createNewFile()
            val dos = FileOutputStream(file)
            dos.write("[]".toByteArray())
            dos.flush()
            dos.close()
        }

        return try {
            val ans: Array<SongInfoLocal> = Gson().fromJson(String(file.readBytes()), Array<SongInfoLocal>::class.java)
            ans.map<SongInfoLocal, Song> { it }.toTypedArray()
        } catch (e: Exception) {
            // Any read or parse failure yields no songs rather than an error.
            emptyArray()
        }
    }

}
