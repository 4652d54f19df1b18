/*
 * Holds one fixed set of chart measurements: plain counts, ratios and per-second rates, all set
 * once through the constructor. Every field is a final primitive, so an instance never changes
 * after it is built. The equals and hashCode methods walk all 26 fields in the same order as the
 * constructor, so two instances built from the same arguments are equal and hash alike. Doubles
 * are compared through Double.compare and hashed through Double.hashCode, so both methods agree on
 * how NaN and negative zero are treated. The toString method prints every field by name in that
 * same order.
 */
package ixlalor.rhythmmasterplus.data;

/**
 * The class is final and has no setters, so equality never has to deal with subclasses and a
 * stored instance can be used as a map key without its hash drifting.
 */
public final class ChartFeatures {
    public final int noteCount;
    public final int holdCount;
    public final int slideCount;
    /**
     * Stored as a whole number of seconds, so any fractional part is not kept here.
     */
    public final int durationSec;
    public final double avgNps;
    /**
     * Unlike the average beside it, this peak value is an int.
     */
    public final int peakNps4s;
    public final int chordTimes;
    public final double chordRatio;
    public final double slideRatio;
    public final double chord3Ratio;
    public final int slidInCount;
    public final double slidInRatio;
    public final double holdBothSideRatio;
    public final double moveTracksPerSec;
    /**
     * Each ...Times count from here down is followed by its ...PerSec double. The two are stored
     * exactly as passed, and nothing in this class checks that they agree with each other or with
     * durationSec.
     */
    public final int chord3Times;
    public final double chord3PerSec;
    public final int holdBusyTimes;
    public final double holdBusyPerSec;
    public final int holdMultiFingerTimes;
    public final double holdMultiFingerPerSec;
    public final int handCrossTimes;
    public final double handCrossPerSec;
    public final int burstFingerTimes;
    public final double burstFingerPerSec;
    public final int multiFingerTimes;
    public final double multiFingerPerSec;

    /**
     * Arguments are purely positional and follow field order. Many neighbours share a type, such
     * as holdCount and slideCount or chordRatio and slideRatio, so passing two of them in swapped
     * order still compiles and silently stores them under the wrong fields.
     */
    public ChartFeatures(int noteCount, int holdCount, int slideCount, int durationSec, double avgNps, int peakNps4s, int chordTimes, double chordRatio, double slideRatio, double chord3Ratio, int slidInCount, double slidInRatio, double holdBothSideRatio, double moveTracksPerSec, int chord3Times, double chord3PerSec, int holdBusyTimes, double holdBusyPerSec, int holdMultiFingerTimes, double holdMultiFingerPerSec, int handCrossTimes, double handCrossPerSec, int burstFingerTimes, double burstFingerPerSec, int multiFingerTimes, double multiFingerPerSec) {
        this.noteCount = noteCount;
        this.holdCount = holdCount;
        this.slideCount = slideCount;
        this.durationSec = durationSec;
        this.avgNps = avgNps;
        this.peakNps4s = peakNps4s;
        this.chordTimes = chordTimes;
        this.chordRatio = chordRatio;
        this.slideRatio = slideRatio;
        this.chord3Ratio = chord3Ratio;
        this.slidInCount = slidInCount;
        this.slidInRatio = slidInRatio;
        this.holdBothSideRatio = holdBothSideRatio;
        this.moveTracksPerSec = moveTracksPerSec;
        this.chord3Times = chord3Times;
        this.chord3PerSec = chord3PerSec;
        this.holdBusyTimes = holdBusyTimes;
        this.holdBusyPerSec = holdBusyPerSec;
        this.holdMultiFingerTimes = holdMultiFingerTimes;
        this.holdMultiFingerPerSec = holdMultiFingerPerSec;
        this.handCrossTimes = handCrossTimes;
        this.handCrossPerSec = handCrossPerSec;
        this.burstFingerTimes = burstFingerTimes;
        this.burstFingerPerSec = burstFingerPerSec;
        this.multiFingerTimes = multiFingerTimes;
        this.multiFingerPerSec = multiFingerPerSec;
    }

    @Override
    public boolean equals(Object other) {
        // Identity shortcut: the same reference is always equal without comparing 26 fields.
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here. The pattern
        // variable other1 saves a separate cast.
        if (!(other instanceof ChartFeatures other1)) {
            return false;
        }
        // Int fields are compared with != in declaration order, and the first mismatch ends the
        // check.
        if (this.noteCount != other1.noteCount) {
            return false;
        }
        if (this.holdCount != other1.holdCount) {
            return false;
        }
        if (this.slideCount != other1.slideCount) {
            return false;
        }
        if (this.durationSec != other1.durationSec) {
            return false;
        }
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0.
        // This matches Double.hashCode, which keeps equal objects hashing alike.
        if (Double.compare(this.avgNps, other1.avgNps) != 0) {
            return false;
        }
        if (this.peakNps4s != other1.peakNps4s) {
            return false;
        }
        if (this.chordTimes != other1.chordTimes) {
            return false;
        }
        if (Double.compare(this.chordRatio, other1.chordRatio) != 0) {
            return false;
        }
        if (Double.compare(this.slideRatio, other1.slideRatio) != 0) {
            return false;
        }
        if (Double.compare(this.chord3Ratio, other1.chord3Ratio) != 0) {
            return false;
        }
        if (this.slidInCount != other1.slidInCount) {
            return false;
        }
        if (Double.compare(this.slidInRatio, other1.slidInRatio) != 0) {
            return false;
        }
        if (Double.compare(this.holdBothSideRatio, other1.holdBothSideRatio) != 0) {
            return false;
        }
        if (Double.compare(this.moveTracksPerSec, other1.moveTracksPerSec) != 0) {
            return false;
        }
        if (this.chord3Times != other1.chord3Times) {
            return false;
        }
        if (Double.compare(this.chord3PerSec, other1.chord3PerSec) != 0) {
            return false;
        }
        if (this.holdBusyTimes != other1.holdBusyTimes) {
            return false;
        }
        if (Double.compare(this.holdBusyPerSec, other1.holdBusyPerSec) != 0) {
            return false;
        }
        if (this.holdMultiFingerTimes != other1.holdMultiFingerTimes) {
            return false;
        }
        if (Double.compare(this.holdMultiFingerPerSec, other1.holdMultiFingerPerSec) != 0) {
            return false;
        }
        if (this.handCrossTimes != other1.handCrossTimes) {
            return false;
        }
        if (Double.compare(this.handCrossPerSec, other1.handCrossPerSec) != 0) {
            return false;
        }
        if (this.burstFingerTimes != other1.burstFingerTimes) {
            return false;
        }
        if (Double.compare(this.burstFingerPerSec, other1.burstFingerPerSec) != 0) {
            return false;
        }
        if (this.multiFingerTimes != other1.multiFingerTimes) {
            return false;
        }
        // The last field decides the result directly once every earlier field has matched.
        return Double.compare(this.multiFingerPerSec, other1.multiFingerPerSec) == 0;
    }

    @Override
    public int hashCode() {
        // Folds every field in declaration order as result = 31 * result + fieldHash, with int
        // overflow wrapping silently. Example: with every field at zero the result is 0. If only
        // multiFingerPerSec is -0.0, the earlier steps leave 0 and Double.hashCode(-0.0) is
        // Integer.MIN_VALUE, so that is the result.
        int result = Integer.hashCode(this.noteCount);
        result = 31 * result + Integer.hashCode(this.holdCount);
        result = 31 * result + Integer.hashCode(this.slideCount);
        result = 31 * result + Integer.hashCode(this.durationSec);
        // Double.hashCode works from the value's bit pattern, the same basis Double.compare uses
        // in equals.
        result = 31 * result + Double.hashCode(this.avgNps);
        result = 31 * result + Integer.hashCode(this.peakNps4s);
        result = 31 * result + Integer.hashCode(this.chordTimes);
        result = 31 * result + Double.hashCode(this.chordRatio);
        result = 31 * result + Double.hashCode(this.slideRatio);
        result = 31 * result + Double.hashCode(this.chord3Ratio);
        result = 31 * result + Integer.hashCode(this.slidInCount);
        result = 31 * result + Double.hashCode(this.slidInRatio);
        result = 31 * result + Double.hashCode(this.holdBothSideRatio);
        result = 31 * result + Double.hashCode(this.moveTracksPerSec);
        result = 31 * result + Integer.hashCode(this.chord3Times);
        result = 31 * result + Double.hashCode(this.chord3PerSec);
        result = 31 * result + Integer.hashCode(this.holdBusyTimes);
        result = 31 * result + Double.hashCode(this.holdBusyPerSec);
        result = 31 * result + Integer.hashCode(this.holdMultiFingerTimes);
        result = 31 * result + Double.hashCode(this.holdMultiFingerPerSec);
        result = 31 * result + Integer.hashCode(this.handCrossTimes);
        result = 31 * result + Double.hashCode(this.handCrossPerSec);
        result = 31 * result + Integer.hashCode(this.burstFingerTimes);
        result = 31 * result + Double.hashCode(this.burstFingerPerSec);
        result = 31 * result + Integer.hashCode(this.multiFingerTimes);
        result = 31 * result + Double.hashCode(this.multiFingerPerSec);
        return result;
    }

    @Override
    public String toString() {
        // Prints fields in constructor order. Doubles use Double.toString, so 0.25 prints as 0.25
        // and NaN as NaN.
        return "ChartFeatures(" +
                "noteCount=" + this.noteCount + ", " +
                "holdCount=" + this.holdCount + ", " +
                "slideCount=" + this.slideCount + ", " +
                "durationSec=" + this.durationSec + ", " +
                "avgNps=" + this.avgNps + ", " +
                "peakNps4s=" + this.peakNps4s + ", " +
                "chordTimes=" + this.chordTimes + ", " +
                "chordRatio=" + this.chordRatio + ", " +
                "slideRatio=" + this.slideRatio + ", " +
                "chord3Ratio=" + this.chord3Ratio + ", " +
                "slidInCount=" + this.slidInCount + ", " +
                "slidInRatio=" + this.slidInRatio + ", " +
                "holdBothSideRatio=" + this.holdBothSideRatio + ", " +
                "moveTracksPerSec=" + this.moveTracksPerSec + ", " +
                "chord3Times=" + this.chord3Times + ", " +
                "chord3PerSec=" + this.chord3PerSec + ", " +
                "holdBusyTimes=" + this.holdBusyTimes + ", " +
                "holdBusyPerSec=" + this.holdBusyPerSec + ", " +
                "holdMultiFingerTimes=" + this.holdMultiFingerTimes + ", " +
                "holdMultiFingerPerSec=" + this.holdMultiFingerPerSec + ", " +
                "handCrossTimes=" + this.handCrossTimes + ", " +
                "handCrossPerSec=" + this.handCrossPerSec + ", " +
                "burstFingerTimes=" + this.burstFingerTimes + ", " +
                "burstFingerPerSec=" + this.burstFingerPerSec + ", " +
                "multiFingerTimes=" + this.multiFingerTimes + ", " +
                "multiFingerPerSec=" + this.multiFingerPerSec +
                ")";
    }
}
