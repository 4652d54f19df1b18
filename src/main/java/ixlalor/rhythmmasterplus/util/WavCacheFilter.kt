/*
 * Accepts only regular files whose names start with WavCache_ and end in .wav, the form cacheFile
 * produces, so cache scans skip other files.
 */
package ixlalor.rhythmmasterplus.util

import java.io.File
import java.io.FileFilter

internal class WavCacheFilter : FileFilter
{
	override fun accept(pathname: File): Boolean =
		pathname.isFile
			&& pathname.name.startsWith("WavCache_")
			&& pathname.name.endsWith(".wav")
}
