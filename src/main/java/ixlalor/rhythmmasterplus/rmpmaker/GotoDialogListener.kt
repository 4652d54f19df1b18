/*
 * Turns the go-to dialog's input into a position and scrolls the editor there. A non-empty beat
 * field takes precedence and goes through beatToTime; otherwise the time field is read as
 * minutes:seconds or as plain milliseconds. Unparseable input shows a failure toast and leaves the
 * position alone.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.content.DialogInterface
import android.widget.EditText
import ixlalor.rhythmmasterplus.R

class GotoDialogListener(
    @JvmField val beatField: EditText,
    @JvmField val editor: RmpMakerConfigDialog,
    @JvmField val timeField: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        val beatText = beatField.text.toString().trim()
        val targetTick = when {
            // Non-numeric beat text gives null here; it does not fall back to the time field.
            beatText.isNotEmpty() -> beatText.toDoubleOrNull()?.let { editor.beatToTime(it) }
            else -> {
                val time0 = timeField.text.toString().trim()
                when {
                    time0.isEmpty() -> null
                    time0.contains(':') -> {
                        val parts = time0.split(':')
                        if (parts.size != 2) null else {
                            val m = parts[0].trim().toIntOrNull()
                            val s = parts[1].trim().toDoubleOrNull()
                            if (m == null || s == null || m < 0 || s < 0.0) null
                            else (s * 1000 + m * 60000).toInt()
                        }
                    }
                    else -> time0.toDoubleOrNull()?.toInt()
                }
            }
        }
        if (targetTick == null) {
            editor.showToast(R.string.maker_goto_failed)
        } else {
            editor.scrollPosition = targetTick.toFloat()
            val timeStr = makerTimeText(editor.scrollPosition.toInt())
            editor.showToast(editor.activity.getString(R.string.maker_goto_toast, timeStr))
        }
    }
}
