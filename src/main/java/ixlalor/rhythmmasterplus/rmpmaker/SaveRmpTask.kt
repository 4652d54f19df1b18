package ixlalor.rhythmmasterplus.rmpmaker

import app.util.SharedUtils

/**
 * Invoked, it is the save's background work. Run as a Runnable, it puts the values captured
 * for one saveRmp call back into the fields (posted after the music or cover was copied); every
 * mode value ends in the same call with the same arguments.
 */
internal class SaveRmpTask(
    private val editor: RmpMakerConfigDialog,
    private val title: String = "",
    private val artist: String = "",
    private val songId: Int = 0,
    private val path: String = "",
    private val bpm: Double = 0.0,
    private val level: Int = 0,
    private val musicPath: String = "",
    private val background: String = "",
    private val mode: Int = 0
) : () -> Unit, Runnable {
    override fun invoke() {
        // syncRmp runs on whatever thread invokes this task.
        SharedUtils.syncRmp(editor)
    }

    override fun run() {
        when (mode) {
            0 -> editor.editFields(title, artist, songId, path, bpm, level, musicPath, background)
            else -> editor.editFields(title, artist, songId, path, bpm, level, musicPath, background)
        }
    }
}
