/*
 * Decodes the first audio track of a source file to PCM with MediaExtractor and MediaCodec,
 * optionally reverses its frames, and writes it as a WAV file at the destination path. The whole
 * decoded stream is buffered in memory first, so the header can carry the exact data length.
 * Success reports the file through onFinish. Any exception is logged and passed to onError, and
 * the codec and extractor are released on every path.
 */
package ixlalor.rhythmmasterplus.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

internal class AudioToWavTask(
	private val srcPath: String,
	private val reverse: Boolean,
	private val dstPath: String,
	private val onFinish: (File) -> Unit,
	private val onError: ((Throwable) -> Unit)?
) : Runnable
{
	override fun run()
	{
		var codec: MediaCodec? = null
		var extractor: MediaExtractor? = null

		try
		{
			extractor = MediaExtractor()
			extractor.setDataSource(srcPath)

			for (i in 0 until extractor.trackCount)
			{
				val format = extractor.getTrackFormat(i)
				val mime = format.getString(MediaFormat.KEY_MIME)

				// Tracks with no MIME type or a non-audio one are skipped, and the return ends the
				// loop after the first audio track.
				if (mime == null || !mime.startsWith("audio"))
					continue

				extractor.selectTrack(i)
				codec = MediaCodec.createDecoderByType(mime)
				codec.configure(format, null, null, 0)
				codec.start()

				val pcmStream = ByteArrayOutputStream()
				drainCodec(extractor, codec, pcmStream)
				val pcmBytes = pcmStream.toByteArray()

				if (reverse)
					reverseFrames(pcmBytes)

				FileOutputStream(dstPath).use { out ->
					writeWavHeader(
						out,
						pcmBytes.size,
						format.getInteger(
							MediaFormat.KEY_CHANNEL_COUNT
						).toShort(),
						format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
					)
					out.write(pcmBytes)
					out.flush()
				}

				onFinish(File(dstPath))
				return
			}

			// Reached only when no track qualified, so this failure takes the same onError path as
			// decoding errors.
			throw IllegalStateException("文件中没有可用的音轨: $srcPath")
		}
		catch (e: Exception)
		{
			logError(e)
			try
			{
				onError?.invoke(e)
			}
			catch (inner: Exception)
			{
				logError(inner)
			}
		}
		finally
		{
			// Each cleanup call is guarded on its own, so a failing stop still lets release and
			// the extractor cleanup run.
			codec?.let()
			{
				try
				{
					it.stop()
				}
				catch (e: Exception)
				{
				}
				try
				{
					it.release()
				}
				catch (e: Exception)
				{
				}
			}

			extractor?.let()
			{
				try
				{
					it.release()
				}
				catch (e: Exception)
				{
				}
			}
		}
	}
}
