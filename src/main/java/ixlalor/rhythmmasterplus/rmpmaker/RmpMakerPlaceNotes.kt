/*
 * Fills a time range with evenly spaced notes on each key that a bit mask selects. Start and end
 * become maker time, either raw or through beatToPixelStatic. A beat step becomes beatDuration
 * times the step.
 */
package ixlalor.rhythmmasterplus.rmpmaker

internal class RmpMakerPlaceNotes(
    private val maker: RmpMaker,
) : (Boolean, Int, Double, Double, Double) -> Unit {
    override fun invoke(rawTime: Boolean, keyMask: Int, startValue: Double, endValue: Double, stepValue: Double) {
        val start = if (rawTime) startValue.toInt() else RmpMaker.beatToPixelStatic(maker, startValue)
        val end = if (rawTime) endValue.toInt() else RmpMaker.beatToPixelStatic(maker, endValue)
        val step = if (rawTime) stepValue else maker.beatDuration * stepValue
        // A zero or negative step would never move time past end, so nothing is placed.
        if (step <= 0.0) {
            return
        }
        var time = start.toDouble()
        // The end is inclusive, and time stays a Double so fractional steps add up exactly. With
        // start 0, end 100 and step 37.5, notes land at 0, 37 and 75.
        while (time <= end) {
            for (key in 0 until maker.keyCount) {
                // Bit k selects key k, so keyMask 5 (binary 101) places notes on keys 0 and 2.
                // Bits at keyCount and above are ignored.
                if (((keyMask shr key) and 1) == 1) {
                    this.maker.rmp.addNote(key, time.toInt())
                }
            }
            time += step
        }
    }
}
