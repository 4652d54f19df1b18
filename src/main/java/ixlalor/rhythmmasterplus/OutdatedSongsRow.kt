/*
 * Counts entries of filesDir/song accepted by DirectoryFilter whose names are not in the adapter's
 * songPathSet, returning the count as text or "--" on failure.
 */
package ixlalor.rhythmmasterplus

import java.io.File
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import ixlalor.rhythmmasterplus.util.logError

class OutdatedSongsRow(private val activity: MainActivity) : Lambda<String>(0), Function0<String> {
    override fun invoke(): String = with(activity) {
        val validSongPaths = songsAdapter.songPathSet
        // With no known song paths every folder would count as outdated, so no number is shown.
        if (validSongPaths.isEmpty()) {
            return@with "--"
        }
        try {
            val songsDir = File(filesDir, "song")
            val count = songsDir.listFiles(DirectoryFilter())?.count { it.name !in validSongPaths }
            // listFiles returns null when the directory is missing or unreadable, which is
            // reported as "0".
            return@with count?.toString() ?: "0"
        } catch (e: Exception) {
            logError(e)
        }
        return@with "--"
    }
}
