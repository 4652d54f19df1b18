package app.util

// SharedUtils members that use packages existing nowhere (apiclient, bitstream, mesh, motion,
// parsing, reveal, socketio, curve, gms, material internals) and its abstract members: nothing in
// the program calls them. Moved here unchanged; this file stays out of the build.

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.os.Trace
import android.provider.OpenableColumns
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewAnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import apiclient.ClientSettings
import bitstream.BitReader
import com.google.android.gms.common.api.b_2
import com.google.android.gms.common.api.d_2
import com.google.android.gms.common.api.e_2
import com.google.android.gms.internal.appindex.zzau
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import curve.ConstantInterpolator
import curve.LinearInterpolator
import curve.SplineInterpolator
import fileio.FileIo
import ixlalor.rhythmmasterplus.UiTask
import ixlalor.rhythmmasterplus.data.KeyModeLabels
import ixlalor.rhythmmasterplus.data.LocalSongLoader
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor
import ixlalor.rhythmmasterplus.data.SongInfoLocal
import ixlalor.rhythmmasterplus.data.Track
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.rmpmaker.SaveRmpTask
import ixlalor.rhythmmasterplus.util.AudioUtil
import ixlalor.rhythmmasterplus.util.RmpUtil
import mesh.RmpCompanion
import mesh.RmpCompanionSet
import motion.AnimationTarget
import parsing.ByteReader
import parsing.InflateUtil
import reveal.RevealEvaluator
import reveal.RevealInfo
import reveal.RevealProperty
import reveal.RevealView
import socketio.SocketSink
import socketio.SocketSource
import socketio.SocketTimeout
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.Socket
import java.util.Arrays
import java.util.zip.Inflater
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.min
import kotlin.reflect.KClass

abstract class SharedUtils {
    abstract fun getPropertyNames(type: Class<*>?): Array<String>

    abstract fun evaluate(i: Double): Double

    abstract fun evaluateInto(i: Double, v: DoubleArray)

    abstract val timePoints: DoubleArray

    abstract fun getFloatValue(s: Any): Float

    abstract fun supportsType(type: Class<*>): Boolean

    /** Creates a client by delegating to [buildClient]. */
    open fun createClient(
        context: Context, looper: Looper,
        clientSettings: ClientSettings?, clientOptions: Any?,
        connectedListener: d_2,
        connectionFailedListener: e_2
    ): b_2 {
        return buildClient(context, looper, clientSettings, clientOptions, connectedListener,
            connectionFailedListener)
    }

    /** Builds the client; subclasses that create clients must override this. */
    open fun buildClient(
        context: Context, looper: Looper,
        clientSettings: ClientSettings?, apiOptions: Any?,
        connectedListener: d_2?,
        connectionFailedListener: e_2?
    ): b_2 {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    abstract fun filterNames(key: String, names: List<*>): List<*>

    abstract fun findFieldMethod(type: Class<*>, f: Field): Method

    abstract fun getConstructorFor(type: Class<*>?): Constructor<*>

    abstract fun configureAnimation(o: AnimationTarget, start: Float, end: Float)

    abstract fun getValueAt(i: Double): Double

    abstract fun fillValues(i: Double, f: DoubleArray)

    abstract fun fillFloatValues(i: Double, v: FloatArray)

    abstract fun setFloatValue(target: Any, value: Float)

    companion object {
        @JvmStatic
        fun decodeSegments(data: ByteReader): ArrayList<RmpCompanionSet>? {
            var data = data

            val typeCode = data.readUnsignedByte()
            if (typeCode != 0) return null
            data.skip(7)

            val magic = data.readInt()
            if (magic == 0x64666c38) {
                // raw deflate-compressed payload
                val decompressed = ByteReader()
                // The `true` argument makes the Inflater expect raw deflate data with no zlib
                // header or checksum. `end()` in the finally block frees the native inflater even
                // if inflation throws.
                val inflater = Inflater(true)
                var success = false
                try {
                    success = InflateUtil.inflate(data, decompressed, inflater)
                } finally {
                    inflater.end()
                }
                if (!success) return null
                // From here on, every offset, including the bit reader's backing array, refers to
                // the decompressed buffer, not the input.
                data = decompressed
            } else if (magic != 0x72617720) {
                return null
            }

            val companions = ArrayList<RmpCompanionSet>()
            var position = data.position
            val limit = data.limit

            while (position < limit) {
                val length = data.readInt()
                // The length is counted from the start of its own length field. A zero or negative
                // length, or one whose sum overflows, gives nextPosition <= position and is
                // rejected, so the loop always advances.
                val nextPosition = position + length
                if (nextPosition <= position || nextPosition > limit) return null

                val segmentType = data.readInt()
                // Segments with any other type are skipped whole, so unknown segment types do not
                // stop decoding.
                if (segmentType != 0x6d657368) {
                    data.setPosition(nextPosition)
                    position = nextPosition
                    continue
                }

                val vertexCount = data.readInt()
                if (vertexCount < 0 || vertexCount > 10000) return null
                val vertices = FloatArray(vertexCount)
                for (i in 0 until vertexCount) {
                    vertices[i] = data.readFloat()
                }

                val noteCount = data.readInt()
                if (noteCount < 0 || noteCount > 32000) return null
                // Bits per zigzag delta is ceil(log2(2 * vertexCount)); the doubling leaves room
                // for the sign bit. Example: 100 vertices gives log2(200) ≈ 7.64, so 8 bits.
                val maxVertexBitWidth =
                    ceil(ln(2.0 * vertexCount) / ln(2.0)).toInt()
                val reader =
                    BitReader(data.data, data.data.size)
                // The bit reader shares the byte array but not the byte reader's position. The
                // byte reader is only moved again by the setPosition to nextPosition at the end of
                // the segment.
                reader.setBitPosition(data.position * 8)

                // Each note holds 5 vertex indices, stored as zigzag-encoded deltas
                val resolvedNotes = FloatArray(noteCount * 5)
                // Each of the five columns keeps its own running index, so a delta is relative to
                // the same column of the previous note. All columns start from 0.
                val lastIndices = IntArray(5)
                var outputOffset = 0
                for (note in 0 until noteCount) {
                    for (value in 0 until 5) {
                        val previous = lastIndices[value]
                        val zigZag = reader.readBits(maxVertexBitWidth)
                        // Zigzag decode: 0→0, 1→-1, 2→1, 3→-2, 4→2.
                        val delta = (zigZag shr 1) xor -(zigZag and 1)
                        val index = previous + delta
                        if (index >= vertexCount || index < 0) {
                            return null
                        }
                        resolvedNotes[outputOffset] = vertices[index]
                        lastIndices[value] = index
                        outputOffset++
                    }
                }

                // Align to the next byte boundary
                reader.setBitPosition((reader.getBitPosition() + 7) and 7.inv())

                // The count is read after the byte alignment, straight from the bit stream.
                val companionCount = reader.readBits(32)
                // Each companion needs at least 48 bits (two colors and a point count)
                val remainingBits = limit.toLong() * 8 - reader.getBitPosition().toLong()
                // Each companion needs at least 8 + 8 + 32 = 48 bits, so a count larger than the
                // remaining bits / 48 cannot be valid. This check runs before the array is
                // allocated. Example: 960 bits left allows at most 20 companions.
                if (companionCount < 0 || companionCount.toLong() > remainingBits / 48) {
                    return null
                }
                val companionArray = arrayOfNulls<RmpCompanion>(companionCount)
                for (i in 0 until companionCount) {
                    val colorA = reader.readBits(8)
                    val colorB = reader.readBits(8)
                    val pointCount = reader.readBits(32)
                    if (pointCount < 0 || pointCount > 128000) {
                        return null
                    }

                    val indexBitWidth =
                        ceil(ln(2.0 * noteCount) / ln(2.0)).toInt()
                    val points = FloatArray(pointCount * 3)
                    val edges = FloatArray(pointCount * 2)
                    var previous = 0
                    for (pointIndex in 0 until pointCount) {
                        val zigZag = reader.readBits(indexBitWidth)
                        // Point indices are delta-coded against the previous point of the same
                        // companion, starting from 0, and each one selects a whole note.
                        val index = previous + ((zigZag shr 1) xor -(zigZag and 1))
                        previous = index
                        if (previous < 0 || previous >= noteCount) {
                            return null
                        }
                        // The first three values of a note go to points and the last two go to
                        // edges.
                        val noteOffset = previous * 5
                        points[pointIndex * 3] = resolvedNotes[noteOffset]
                        points[pointIndex * 3 + 1] = resolvedNotes[noteOffset + 1]
                        points[pointIndex * 3 + 2] = resolvedNotes[noteOffset + 2]
                        edges[pointIndex * 2] = resolvedNotes[noteOffset + 3]
                        edges[pointIndex * 2 + 1] = resolvedNotes[noteOffset + 4]
                    }
                    companionArray[i] = RmpCompanion(colorA, points, edges, colorB)
                }

                companions.add(RmpCompanionSet(companionArray))
                data.setPosition(nextPosition)
                position = nextPosition
            }

            return companions
        }

        /** Reads the PCR of a transport stream packet, or -9223372036854775807 if unavailable. */
        @JvmStatic
        fun readTimestamp(
            data: ByteReader,
            packetOffset: Int, pid: Int
        ): Long {
            data.setPosition(packetOffset)
            if (data.bytesLeft() < 5) return -9223372036854775807L
            val header = data.readInt()
            // 0x800000 is the transport error indicator. A flagged packet, or one whose PID
            // differs, yields the sentinel.
            if ((header and 0x800000) != 0
                || (header and 0x1fff00) shr 8 != pid
            ) return -9223372036854775807L
            val afLength = (header and 0x20) != 0
            // The adaptation field must be present, at least 7 bytes long (flags + 6 PCR bytes),
            // and carry the PCR flag (0x10). The short-circuit order matters because each
            // readUnsignedByte advances the position.
            if (!afLength || data.readUnsignedByte() < 7 || data.bytesLeft() < 7 || (data.readUnsignedByte() and 0x10) != 0x10) return -9223372036854775807L
            val pcrBytes = ByteArray(6)
            data.readBytes(pcrBytes, 0, pcrBytes.size)
            // Rebuilds the 33-bit PCR base (90 kHz units) from the top 33 of the 48 bits. The
            // 6-bit reserved field and the 9-bit extension in the low bits are dropped.
            return (pcrBytes[0].toLong() and 0xFFL) shl 25 or
                    ((pcrBytes[1].toLong() and 0xFFL) shl 17) or
                    ((pcrBytes[2].toLong() and 0xFFL) shl 9) or
                    ((pcrBytes[3].toLong() and 0xFFL) shl 1) or
                    ((pcrBytes[4].toLong() and 0xFFL) shr 7)
        }

        @JvmStatic
        fun applyIconTint(
            layout: TextInputLayout,
            iconView: CheckableImageButton,
            endIconTintList: ColorStateList?
        ) {
            val icon = iconView.drawable
            // Set the endIconTintList color to the icon
            if (iconView.drawable != null && endIconTintList != null && endIconTintList.isStateful) {
                // The tint is resolved against the layout's state followed by the icon's own
                // state. Example: [focused] + [pressed] gives [focused, pressed].
                val originalStateSet = layout.drawableState
                val iconButtonStateSet = iconView.drawableState
                val mergedStateSet =
                    Arrays.copyOf(originalStateSet, originalStateSet.size + iconButtonStateSet.size)
                System.arraycopy(
                    iconButtonStateSet,
                    0,
                    mergedStateSet,
                    originalStateSet.size,
                    iconButtonStateSet.size
                )
                val newIconColor = endIconTintList.getColorForState(
                    mergedStateSet, endIconTintList.defaultColor
                )
                // mutate() keeps the tint off other users of the same drawable resource.
                val mutateIcon: Drawable = icon!!.mutate()
                DrawableCompat.setTintList(mutateIcon, ColorStateList.valueOf(newIconColor))
                iconView.setImageDrawable(mutateIcon)
            }
        }

        @JvmStatic
        fun updateClickState(
            iconView: CheckableImageButton,
            iconButtonLongClickListener: View.OnLongClickListener?
        ) {
            val hasClickListener = iconView.hasOnClickListeners()
            val hasLongClickListener = iconButtonLongClickListener != null
            // The icon is focusable with either listener, but clickable and pressable only with a
            // click listener; a long-click listener alone makes it long-clickable only.
            val isClickable = hasClickListener || hasLongClickListener
            iconView.setFocusable(isClickable)
            iconView.isClickable = hasClickListener
            iconView.setPressable(hasClickListener)
            iconView.isLongClickable = hasLongClickListener
            // 根据是否可点击更新无障碍重要性
            ViewCompat.setImportantForAccessibility(
                iconView,
                if (isClickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
            )
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createSocketSink(socket: Socket): SocketSink {
            // Both layers share one SocketTimeout tied to this socket.
            val timeout = SocketTimeout(socket)
            val sink = SocketSink(1, socket.getOutputStream(), timeout)
            return SocketSink(0, timeout, sink)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createSocketSource(socket: Socket): SocketSource {
            val timeout = SocketTimeout(socket)
            val source = SocketSource(1, socket.getInputStream(), timeout)
            return SocketSource(0, timeout, source)
        }

        @JvmStatic
        fun requireNonNullLoader(classLoader: ClassLoader?) {
            if (classLoader == null) {
                throw zzau("expected a non-null reference")
            }
        }

        @JvmStatic
        fun applyIconTintMode(
            layout: TextInputLayout,
            iconView: CheckableImageButton,
            endIconTintList: ColorStateList?,
            endIconTintMode: PorterDuff.Mode?
        ) {
            // Without a drawable, nothing is tinted or replaced.
            var icon: Drawable? = iconView.drawable
            if (icon != null) {
                icon = icon.mutate()
                if (endIconTintList != null && endIconTintList.isStateful) {
                    val originalStateSet = layout.drawableState
                    val iconButtonStateSet = iconView.drawableState
                    val mergedStateSet = Arrays.copyOf(
                        originalStateSet, originalStateSet.size + iconButtonStateSet.size
                    )
                    System.arraycopy(
                        iconButtonStateSet,
                        0,
                        mergedStateSet,
                        originalStateSet.size,
                        iconButtonStateSet.size
                    )
                    val newIconColor = endIconTintList.getColorForState(
                        mergedStateSet, endIconTintList.defaultColor
                    )
                    DrawableCompat.setTintList(icon, ColorStateList.valueOf(newIconColor))
                } else {
                    DrawableCompat.setTintList(icon, endIconTintList)
                }
                if (endIconTintMode != null) {
                    DrawableCompat.setTintMode(icon, endIconTintMode)
                }
            }
            // setImageDrawable is called only when mutate() returned a different instance.
            if (iconView.drawable !== icon) {
                iconView.setImageDrawable(icon)
            }
        }

        @JvmStatic
        fun createRevealAnimator(v: RevealView, centerX: Float, centerY: Float, maxRadius: Float): AnimatorSet {
            val revealInfoAnimator =
                ObjectAnimator.ofObject(
                    v,
                    RevealProperty.REVEAL_INFO,
                    RevealEvaluator.EVALUATOR,
                    RevealInfo(centerX, centerY, maxRadius)
                )

            // The animator is built before this check. The circular reveal grows from the view's
            // current radius up to maxRadius.
            val revealInfo = v.revealInfo
                ?: throw IllegalStateException(
                    "Caller must set a non-null RevealInfo before calling this."
                )

            val finalRadius = revealInfo.radius
            val revealCircularAnimator = ViewAnimationUtils.createCircularReveal(
                v as View,
                centerX.toInt(),
                centerY.toInt(),
                finalRadius,
                maxRadius
            )

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(revealInfoAnimator, revealCircularAnimator)
            return animatorSet
        }

        @JvmStatic
        fun createInterpolator(t0: Int, t: DoubleArray, y: Array<DoubleArray>): SharedUtils {
            var t0 = t0
            // A single time point always yields a constant interpolator, whatever the requested
            // type. Type 0 is linear, and any other value gives a spline.
            if (t.size == 1) {
                t0 = 2
            }
            when (t0) {
                0 -> return LinearInterpolator(t, y)

                2 -> {
                    val interpolator = ConstantInterpolator()
                    interpolator.time = t[0]
                    interpolator.value = y[0]
                    return interpolator
                }

                else -> {
                    val interpolator = SplineInterpolator()
                    // The sample dimension comes from the first row, so y must be non-empty.
                    val dim = y[0].size
                    interpolator.slopes = DoubleArray(dim)
                    interpolator.timePoints = t
                    interpolator.values = y
                    if (dim > 2) {
                        var lastValue = 0.0
                        for (i in t.indices) {
                            val currentValue = y[i][0]
                            if (i > 0) {
                                hypot(currentValue - lastValue, currentValue - lastValue)
                            }
                            lastValue = currentValue
                        }
                    }
                    return interpolator
                }
            }
        }

        @JvmStatic
        fun getAppCompatDrawable(context: Context, @DrawableRes resId: Int): Drawable? {
            return AppCompatDrawableManager.get().getDrawable(context, resId)
        }

    }
}
