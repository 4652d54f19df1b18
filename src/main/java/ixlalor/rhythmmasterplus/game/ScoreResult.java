/*
 * Immutable result of six int tallies, with value equality over every field in constructor order.
 * hashCode folds the fields as 31 * result + field, so score 1 with all else 0 hashes to 31^5 =
 * 28629151. toString prints the fields in that same order.
 */
package ixlalor.rhythmmasterplus.game;

public final class ScoreResult {
    public final int score;
    public final int maxCombo;
    public final int sPerfect;
    public final int perfect;
    public final int good;
    public final int miss;

    public ScoreResult(int score, int maxCombo, int sPerfect, int perfect, int good, int miss) {
        this.score = score;
        this.maxCombo = maxCombo;
        this.sPerfect = sPerfect;
        this.perfect = perfect;
        this.good = good;
        this.miss = miss;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Rejects null and other types before the explicit cast below, so the cast cannot fail.
        if (!(other instanceof ScoreResult)) {
            return false;
        }
        ScoreResult other1 = (ScoreResult) other;
        if (this.score != other1.score) {
            return false;
        }
        if (this.maxCombo != other1.maxCombo) {
            return false;
        }
        if (this.sPerfect != other1.sPerfect) {
            return false;
        }
        if (this.perfect != other1.perfect) {
            return false;
        }
        if (this.good != other1.good) {
            return false;
        }
        // The last field decides the result once the first five have matched.
        return this.miss == other1.miss;
    }

    @Override
    public int hashCode() {
        // The order of these steps must stay in line with the fields, because moving a line
        // changes every hash produced.
        int result = Integer.hashCode(this.score);
        result = 31 * result + Integer.hashCode(this.maxCombo);
        result = 31 * result + Integer.hashCode(this.sPerfect);
        result = 31 * result + Integer.hashCode(this.perfect);
        result = 31 * result + Integer.hashCode(this.good);
        result = 31 * result + Integer.hashCode(this.miss);
        return result;
    }

    @Override
    public String toString() {
        // The printed prefix is RmpScoreResult rather than the class name, so log searches need
        // that text.
        return "RmpScoreResult(" +
                "score=" + this.score + ", " +
                "maxCombo=" + this.maxCombo + ", " +
                "sPerfect=" + this.sPerfect + ", " +
                "perfect=" + this.perfect + ", " +
                "good=" + this.good + ", " +
                "miss=" + this.miss +
                ")";
    }
}
