/*
 * Orders items by a difficulty figure of a Song. SA maps each item to its Song, and SC maps it to
 * a Number that indexes the difficulty. Modes 0 and 1 compare getHard and getAllCombo negated,
 * which reverses the order. Mode 2 compares getHard as is, and every other mode compares
 * getAllCombo as is.
 */
package ixlalor.rhythmmasterplus;

import functions.BooleanFunction;

import sorting.Compare;

import ixlalor.rhythmmasterplus.data.Song;

import java.util.Comparator;

public final class DifficultyComparator
        implements Comparator {
    public final int mode;
    public final BooleanFunction  SA;
    public final BooleanFunction  SC;

    public DifficultyComparator(final BooleanFunction sa, final BooleanFunction sc, final int mode) {
        super();
        this.mode = mode;
        this.SA = sa;
        this.SC = sc;
    }

    @Override
    public final int compare(final Object first, final Object second) {
        switch (this.mode) {
            case 0: {
                // For example, if first scores 5 and second scores 3, comparing -5 with -3
                // reverses what comparing 5 with 3 would give.
                return Compare.compareValues(-((Song) this.SA.invoke(first)).getHard(((Number) this.SC.invoke(first)).intValue()), -((Song) this.SA.invoke(second)).getHard(((Number) this.SC.invoke(second)).intValue()));
            }
            case 1: {
                return Compare.compareValues(-((Song) this.SA.invoke(first)).getAllCombo(((Number) this.SC.invoke(first)).intValue()), -((Song) this.SA.invoke(second)).getAllCombo(((Number) this.SC.invoke(second)).intValue()));
            }
            case 2: {
                return Compare.compareValues(((Song) this.SA.invoke(first)).getHard(((Number) this.SC.invoke(first)).intValue()), ((Song) this.SA.invoke(second)).getHard(((Number) this.SC.invoke(second)).intValue()));
            }
            default: {
                return Compare.compareValues(((Song) this.SA.invoke(first)).getAllCombo(((Number) this.SC.invoke(first)).intValue()), ((Song) this.SA.invoke(second)).getAllCombo(((Number) this.SC.invoke(second)).intValue()));
            }
        }
    }
}
