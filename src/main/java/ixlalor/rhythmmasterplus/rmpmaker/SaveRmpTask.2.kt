package ixlalor.rhythmmasterplus.rmpmaker

/**
 * Captures every argument for one saveRmp call so the save can run later as a Runnable, after the
 * values were read.
 */
internal class SaveRmpTask(
    private val maker: RmpMakerConfigDialog,
    private val title: String,
    private val artist: String,
    private val difficulty: Int,
    private val path: String,
    private val bpm: Double,
    private val level: Int,
    private val musicPath: String,
    private val genre: String,
    private val mode: Int
) : Runnable {
    override fun run() {
        // Every mode value ends in the same saveRmp call with the same arguments.
        when (mode) {
            0 -> maker.saveRmp(title, artist, difficulty, path, bpm, level, musicPath, genre)
            else -> maker.saveRmp(title, artist, difficulty, path, bpm, level, musicPath, genre)
        }
    }
}
