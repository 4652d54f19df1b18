/*
 * Returns the formatted total size of the song directory under filesDir, as measured by
 * directorySize.
 */
package ixlalor.rhythmmasterplus

import java.io.File
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class SongsSizeRow(private val activity: MainActivity) : Lambda<String>(0), Function0<String> {
    override fun invoke(): String = with(activity) {
        formatSize(directorySize(File(filesDir, "song")))
    }
}
