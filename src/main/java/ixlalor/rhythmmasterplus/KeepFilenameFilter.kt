package ixlalor.rhythmmasterplus

import java.io.File
import java.io.FilenameFilter

/**
 * Accepts the song folders whose names are not in [keep]: those no song of the list uses, as
 * OutdatedSongsRow counts them.
 */
class KeepFilenameFilter(private val keep: Set<String>) : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean = name !in keep && File(dir, name).isDirectory
}
