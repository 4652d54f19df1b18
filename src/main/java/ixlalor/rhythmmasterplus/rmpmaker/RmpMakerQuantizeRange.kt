/*
 * Quantizes notes through quantizeNotesEntry, either over a chosen range or over the whole chart.
 */
package ixlalor.rhythmmasterplus.rmpmaker

internal class RmpMakerQuantizeRange(
    private val maker: RmpMaker,
) : (Boolean, Boolean, Double, Double) -> Unit {
    override fun invoke(clearAll: Boolean, rawTime: Boolean, startValue: Double, endValue: Double) {
        // clearAll (the "all" option) quantizes the whole chart and ignores the range values.
        if (clearAll) {
            // The whole chart is taken as running from 0 to rmp.durationTime.
            this.maker.quantizeNotesEntry(0, this.maker.rmp.durationTime)
            return
        }
        // Range values are used as raw times truncated by toInt, or as beats converted by
        // beatToPixelStatic.
        val start = if (rawTime) startValue.toInt() else RmpMaker.beatToPixelStatic(maker, startValue)
        val end = if (rawTime) endValue.toInt() else RmpMaker.beatToPixelStatic(maker, endValue)
        this.maker.quantizeNotesEntry(start, end)
    }
}
