/*
 * Orders either songs or toggle buttons, as the mode selects. Modes 0 to 5 map each item through
 * SC, a BooleanFunction, to a Song and compare its BPM, id or time, negating the key for the
 * reversed orders. Any other mode treats the items as MaterialButtons and SC as their
 * MaterialButtonToggleGroup.
 */
package ixlalor.rhythmmasterplus;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import functions.BooleanFunction;

import sorting.Compare;

import ixlalor.rhythmmasterplus.data.Song;

import java.util.Comparator;

public final class SelectionComparator
        implements Comparator {
    /**
     * Its type must match the mode, or the casts in compare throw ClassCastException.
     */
    public final Object SC;
    public final int mode;

    public SelectionComparator(final Object sc, final int mode) {
        super();
        this.mode = mode;
        this.SC = sc;
    }

    @Override
    public final int compare(final Object first, final Object second) {
        // Modes 0, 1 and 5 compare BPM, id and time as is, and modes 3, 4 and 2 compare the same
        // keys negated. For example, in mode 4 ids 7 and 9 compare as -7 and -9, the reverse of
        // mode 1.
        switch (this.mode) {
            case 0: {
                return Compare.compareValues(((Song)((BooleanFunction)this.SC).invoke((Object)first)).getSongBpm(), ((Song)((BooleanFunction)this.SC).invoke((Object)second)).getSongBpm());
            }
            case 1: {
                return Compare.compareValues(((Song)((BooleanFunction)this.SC).invoke((Object)first)).getID(), ((Song)((BooleanFunction)this.SC).invoke((Object)second)).getID());
            }
            case 2: {
                return Compare.compareValues(-((Song)((BooleanFunction)this.SC).invoke((Object)first)).getTime(), -((Song)((BooleanFunction)this.SC).invoke((Object)second)).getTime());
            }
            case 3: {
                return Compare.compareValues(-((Song)((BooleanFunction)this.SC).invoke((Object)first)).getSongBpm(), -((Song)((BooleanFunction)this.SC).invoke((Object)second)).getSongBpm());
            }
            case 5: {
                return Compare.compareValues(((Song)((BooleanFunction)this.SC).invoke((Object)first)).getTime(), ((Song)((BooleanFunction)this.SC).invoke((Object)second)).getTime());
            }
            case 4: {
                return Compare.compareValues(-((Song)((BooleanFunction)this.SC).invoke((Object)first)).getID(), -((Song)((BooleanFunction)this.SC).invoke((Object)second)).getID());
            }
            default: {
                // Buttons are ordered by the t flag, then by pressed state, then by child index in
                // the group. Boolean.compareTo puts false before true, so when t ties an unpressed
                // button comes before a pressed one.
                final int intValue = Boolean.valueOf(((MaterialButton)first).t).compareTo(Boolean.valueOf(((MaterialButton)second).t));
                if (intValue != 0) {
                    return intValue;
                }
                final int intValue2 = Boolean.valueOf(((MaterialButton)first).isPressed()).compareTo(Boolean.valueOf(((MaterialButton)second).isPressed()));
                if (intValue2 != 0) {
                    return intValue2;
                }
                // indexOfChild gives -1 for a view outside the group, so two such buttons compare
                // equal.
                return Integer.valueOf(((MaterialButtonToggleGroup)this.SC).indexOfChild((MaterialButton)first)).compareTo(((MaterialButtonToggleGroup)this.SC).indexOfChild((MaterialButton)second));
            }
        }
    }
}
