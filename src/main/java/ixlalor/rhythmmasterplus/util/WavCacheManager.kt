/*
 * Names, looks up and prunes converted WAV files in the app cache directory. existingCacheFile
 * refreshes a file's modification time on each hit. trimCache then deletes the least recently
 * modified files beyond the configured count, so recently used conversions survive.
 */
package ixlalor.rhythmmasterplus.util

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.File

private const val DEFAULT_CACHE_COUNT = 10
private const val MEDIA_CACHE_PREFIX = "WavCache_"

fun trimCache(context: Context)
{
	val pref = PreferenceManager.getDefaultSharedPreferences(context)
	val keep = pref?.getInt(
		"wavCacheCount",
		DEFAULT_CACHE_COUNT
	) ?: DEFAULT_CACHE_COUNT

	// The stored count is clamped to 1..50. With keep 10 and 60 cached files, the 50 oldest are
	// deleted.
	val minKeep = 1.coerceAtLeast(keep)
	val maxKeep = minKeep.coerceAtMost(50)

	try
	{
		context.cacheDir.listFiles(WavCacheFilter())?.let()
		{
			if (it.size > maxKeep)
			{
				it.sortedBy { f -> f.lastModified() }
					.take(it.size - maxKeep)
					.forEach(File::delete)
			}
		}
	}
	catch (e: Exception)
	{
		logError(e)
	}
}

fun cacheFile(
	context: Context,
	audioFilePath: String?,
	isReversed: Boolean
): File
{
	// Falls back to "audio" when this yields null, so such requests share one name per reversal
	// flag.
	val safeNamePart = with(RmpUtil) { audioFilePath?.sanitizeSegment() } ?: "audio"
	val suffix = if (isReversed) "_rev" else ""

	return File(
		context.cacheDir,
		"$MEDIA_CACHE_PREFIX$safeNamePart$suffix.wav"
	)
}

fun existingCacheFile(
	context: Context,
	audioFilePath: String?,
	isReversed: Boolean
): File?
{
	val f = cacheFile(
		context,
		audioFilePath,
		isReversed
	)

	// A file must be larger than a bare 44-byte header to count as a usable conversion.
	if (f.isFile && f.length() > 44)
	{
		f.setLastModified(System.currentTimeMillis())
		return f
	}

	return null
}
