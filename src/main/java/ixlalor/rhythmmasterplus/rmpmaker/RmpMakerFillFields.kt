/*
 * Copies one chart's metadata into the editor form. Name, artist and path are shown as given. Id,
 * bpm and level are turned into text. The music and background names go into their two labels.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.EditText
import android.widget.TextView

internal class RmpMakerFillFields(
    private val nameField: EditText,
    private val artistField: EditText,
    private val idField: EditText,
    private val pathField: EditText,
    private val bpmField: EditText,
    private val levelField: EditText,
    private val musicTextView: TextView,
    private val bgTextView: TextView,
) : (String, String, Int, String, Double, Int, String, String) -> Unit {
    override fun invoke(
        name: String,
        artist: String,
        id: Int,
        path: String,
        bpm: Double,
        level: Int,
        music: String,
        background: String,
    ) {
        this.nameField.setText(name)
        this.artistField.setText(artist)
        // The id is written as plain decimal text.
        this.idField.setText(id.toString())
        this.pathField.setText(path)
        // Double.toString always keeps a decimal point, so a bpm of 120 shows as "120.0".
        this.bpmField.setText(bpm.toString())
        this.levelField.setText(level.toString())
        this.musicTextView.setText(music)
        this.bgTextView.setText(background)
    }
}
