/*
 * Immutable pair of two ints, time and fingers, with value equality over both fields in that
 * order. The hash code combines them as 31 * hash(time) + hash(fingers), so time 1 and fingers 0
 * hash to 31.
 */
package ixlalor.rhythmmasterplus.data;

public final class MultiFingerMoment {
    public final int time;
    public final int fingers;

    public MultiFingerMoment(int time, int fingers) {
        this.time = time;
        this.fingers = fingers;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Also false for null, because instanceof never matches null.
        if (!(other instanceof MultiFingerMoment other1)) {
            return false;
        }
        if (this.time != other1.time) {
            return false;
        }
        return this.fingers == other1.fingers;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.time);
        result = 31 * result + Integer.hashCode(this.fingers);
        return result;
    }

    @Override
    public String toString() {
        return "MultiFingerMoment(" +
                "time=" + this.time + ", " +
                "fingers=" + this.fingers +
                ")";
    }
}
