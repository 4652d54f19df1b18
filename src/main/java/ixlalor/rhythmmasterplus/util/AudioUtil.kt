/*
 * Shared helpers for logging under the "RMP" tag, a background executor, raw-resource reading,
 * keyboard hiding and the decode-to-WAV steps used by AudioToWavTask. drainCodec feeds extractor
 * samples into a started codec and collects every decoded byte into a stream. reverseFrames can
 * then flip that buffer in place, and writeWavHeader writes the 44-byte header that precedes it.
 * The header's length fields come from the caller, so the PCM must be complete before the header
 * is written.
 */
@file:JvmName("AudioUtil")

package ixlalor.rhythmmasterplus.util

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

fun logInfo(message: String)
{
	Log.i("RMP", message)
}

fun logError(throwable: Throwable)
{
	Log.e(
		"RMP",
		throwable::class.java.name,
		throwable
	)
}

/**
 * One daemon worker runs submitted tasks one at a time in submission order and does not keep the
 * process alive on its own.
 */
@JvmField
val ioExecutor: ExecutorService =
	Executors.newSingleThreadExecutor { runnable ->
		Thread(runnable).apply { isDaemon = true }
	}

fun readRawResource(context: Context, resId: Int): String
{
	val input = context.resources.openRawResource(
		resId
	)
	val bytes = ByteArray(input.available())
	input.read(bytes)
	input.close()
	return bytes.toString(Charsets.UTF_8)
}

fun hideKeyboard(view: View)
{
	val mgr = view.context.getSystemService(
		Context.INPUT_METHOD_SERVICE
	) as InputMethodManager

	if (mgr.isActive)
	{
		mgr.hideSoftInputFromWindow(
			view.windowToken,
			InputMethodManager.HIDE_NOT_ALWAYS
		)
	}
}

// Helpers for AudioToWavTask
fun drainCodec(
	extractor: MediaExtractor,
	codec: MediaCodec,
	stream: ByteArrayOutputStream
)
{
	val info = MediaCodec.BufferInfo()
	var isEos = false

	while (true)
	{
		if (!isEos)
		{
			// Waits without limit for an input buffer. Samples are queued with presentation time
			// 0, and an empty extractor read queues the end-of-stream flag instead.
			val idx = codec.dequeueInputBuffer(-1L)
			if (idx >= 0)
			{
				val buf = codec.getInputBuffer(idx)!!
				val size = extractor.readSampleData(buf, 0)
				if (size > 0)
				{
					codec.queueInputBuffer(
						idx, 0, size,
						0L, 0
					)
					extractor.advance()
				}
				else
				{
					codec.queueInputBuffer(
						idx, 0, 0, 0,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM
					)
					isEos = true
				}
			}
		}

		var outIdx = codec.dequeueOutputBuffer(info, 0L)
		// Output is polled without waiting. Once end of stream has been queued an empty poll
		// waits up to 10 ms, and the loop ends with the output buffer flagged end of stream.
		if (outIdx < 0 && isEos)
			outIdx = codec.dequeueOutputBuffer(info, 10000L)

		while (outIdx >= 0)
		{
			val buf = codec.getOutputBuffer(outIdx)
			if (buf != null)
			{
				// info.size bytes are copied out of each output buffer before it is handed back to
				// the codec.
				val tmp = ByteArray(info.size)
				buf.get(tmp)
				stream.write(tmp)
			}
			codec.releaseOutputBuffer(outIdx, false)
			if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				return
			outIdx = codec.dequeueOutputBuffer(info, 0L)
		}
	}
}

// Reverses the order of the 4-byte frames in place
fun reverseFrames(bytes: ByteArray)
{
	if (bytes.isEmpty() || (bytes.size and 3) != 0)
		return

	// half is the byte count of whole frames in the first half. For 12 bytes, 12 shr 3 shl 2 = 4,
	// so frame 0 swaps with frame 2 and the middle frame stays put. Sizes that aren't a multiple
	// of 4 leave the array unchanged.
	val half = bytes.size shr 3 shl 2
	var from = 0
	var to = bytes.size - 4

	while (from < half)
	{
		val tmp = bytes[from]
		bytes[from] = bytes[to]
		bytes[to] = tmp

		from++
		to = if ((to and 3) == 3)
			to - 7
		else
			to + 1
	}
}

/**
 * For example, 0x12345678 becomes the bytes 78 56 34 12.
 */
fun intToLeBytes(value: Int): ByteArray =
	byteArrayOf(
		(value and 255).toByte(),
		(value shr 8 and 255).toByte(),
		(value shr 16 and 255).toByte(),
		(value shr 24 and 255).toByte()
	)

fun shortToLeBytes(value: Short): ByteArray =
	byteArrayOf(
		(value.toInt() and 255).toByte(),
		(value.toInt() shr 8 and 255).toByte()
	)

fun writeWavHeader(
	out: FileOutputStream,
	dataLength: Int,
	channels: Short,
	sampleRate: Int
)
{
	out.write("RIFF".toByteArray())
	// The RIFF size counts everything after this field, which is the 36 remaining header bytes
	// plus the data.
	out.write(intToLeBytes(36 + dataLength))
	out.write("WAVE".toByteArray())
	out.write("fmt ".toByteArray())

	out.write(intToLeBytes(16))
	out.write(shortToLeBytes(1))
	out.write(shortToLeBytes(channels))
	out.write(intToLeBytes(sampleRate))

	// These fields assume 16-bit samples. At 44100 Hz stereo the byte rate is 176400 and the block
	// align is 4.
	val byteRate = sampleRate * channels * 2
	out.write(intToLeBytes(byteRate))
	out.write(shortToLeBytes((channels * 2).toShort()))
	out.write(shortToLeBytes(16))

	out.write("data".toByteArray())
	out.write(intToLeBytes(dataLength))
}
