/*
 * Converts a copy range and a target time to maker time, then calls copyNotesEntry with the last
 * argument true. This final argument is the only difference from RmpMakerCopyNotes.
 */
package ixlalor.rhythmmasterplus.rmpmaker

internal class RmpMakerCopyNotesFlagged(
    private val maker: RmpMaker,
) : (Boolean, Int, Double, Double, Double, Boolean) -> Unit {
    override fun invoke(rawTime: Boolean, keyMask: Int, startValue: Double, endValue: Double, stepValue: Double, flag: Boolean) {
        // With rawTime set, values are truncated by toInt; otherwise they are beats passed through
        // beatToPixelStatic.
        val start = if (rawTime) startValue.toInt() else RmpMaker.beatToPixelStatic(maker, startValue)
        val end = if (rawTime) endValue.toInt() else RmpMaker.beatToPixelStatic(maker, endValue)
        val insertTime = if (rawTime) stepValue.toInt() else RmpMaker.beatToPixelStatic(maker, stepValue)
        this.maker.copyNotesEntry(start, end, insertTime, flag, true)
    }
}
