/*
 * Keeps the editor's music or background path in step with an edited text field and echoes the
 * stored value onto textView. The music path is stored as typed. The background path is stored
 * only when a file exists at it, and otherwise it becomes the choose-file prompt text.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.util.logError
import java.io.File

/**
 * mode 0 handles the music path; any other value handles the background path.
 */
class EditorTextWatcher(val editor: RmpMakerConfigDialog, val textView: TextView, val mode: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
    override fun afterTextChanged(s: Editable?) {
        when (mode) {
            // music file path
            0 -> {
                try {
                    // If the stored path already matches the text, nothing is written, so an echo
                    // into the watched field cannot loop.
                    if (editor.musicPath != s.toString()) {
                        editor.musicPath = s.toString()
                        textView.text = editor.musicPath
                    }
                } catch (e: Exception) {
                    logError(e)
                }
            }
            // background file path
            else -> {
                if (editor.bgPath != s.toString()) {
                    val candidate = s.toString()
                    // Existence is checked on each edit, so a partly typed path stores the prompt
                    // until it names an existing file.
                    val file = if (File(candidate).exists()) {
                        candidate
                    } else {
                        editor.activity.getString(R.string.bg_choose_file)
                    }
                    editor.bgPath = file
                    textView.text = editor.bgPath
                }
            }
        }
    }
}
