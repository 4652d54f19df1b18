/*
 * Reacts to edits of one text field in the way the constructor's mode selects, and only
 * afterTextChanged acts. Mode 0 refreshes a formula hint TextView through
 * SettingsPage.updateFormulaHint. Mode 1 parses a tempo, clamps it to 0 to 1000 and hands it to
 * the dialog. Modes 2 to 6 each pass the text, or a number parsed from it, to one
 * RmpMakerConfigDialog setter.
 */
package ixlalor.rhythmmasterplus;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog;

public final class InputTextWatcher
        implements TextWatcher {
    public final int mode;
    public final EditText field;
    /**
     * This holds a TextView in mode 0 and an RmpMakerConfigDialog in every other mode, and
     * afterTextChanged casts it by mode.
     */
    public final Object target;

    public InputTextWatcher(EditText field, TextView formulaHint) {
        this.mode = 0;
        this.field = field;
        this.target = formulaHint;
    }

    public InputTextWatcher(final RmpMakerConfigDialog target, final EditText field) {
        this.mode = 1;
        this.target = target;
        this.field = field;
    }

    /**
     * Modes 2 to 6 copy the maker's song id, name, artist, path and level fields (index 0 to 4).
     */
    public InputTextWatcher(final RmpMakerConfigDialog target, final int index) {
        // An index above 4 gives a mode that no case handles, so edits are then ignored.
        this.mode = 2 + index;
        this.target = target;
        this.field = null;
    }

    private final void ignoreFirst(final int n, final int n2, final int n3, final CharSequence charSequence) {
    }

    private final void ignoreFourth(final int n, final int n2, final int n3, final CharSequence charSequence) {
    }

    private final void ignoreSecond(final int n, final int n2, final int n3, final CharSequence charSequence) {
    }

    private final void ignoreThird(final int n, final int n2, final int n3, final CharSequence charSequence) {
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
        switch (this.mode) {
            case 0: {
                SettingsPage.updateFormulaHint(this.field, (TextView) this.target);
                break;
            }
            case 1: {
                double parsed = 0.0;
                // Empty or non-numeric text leaves parsed at 0.0, so the tempo becomes 0.
                try {
                    parsed = Double.parseDouble(String.valueOf(editable));
                } catch (Exception ex) {
                }
                // For example, "1500" clamps to 1000.0, which differs from the input, so the field
                // is rewritten as "1000"; "12.5" stays 12.5 and the text is left alone.
                final double clamped = kotlin.ranges.RangesKt.coerceIn(parsed, 0.0, 1000.0);
                ((RmpMakerConfigDialog) this.target).setTempoValue(clamped);
                if (parsed != clamped) {
                    final String value = String.valueOf((int) clamped);
                    // setText fires this watcher again, but the rewritten value is already in
                    // range, so the second pass sets the same tempo and stops.
                    this.field.setText(value);
                    // This moves the cursor to the end, since setText resets the selection.
                    this.field.setSelection(this.field.getText().length());
                    break;
                }
                break;
            }
            case 2:
            case 6: {
                // Song id and level: text that is not a whole number gives 0.
                int value = 0;
                try {
                    // Trimming lets " 12 " read as 12.
                    value = Integer.parseInt(String.valueOf(editable).trim());
                } catch (Exception ex) {
                }
                if (this.mode == 2) {
                    ((RmpMakerConfigDialog) this.target).setSongId(value);
                } else {
                    ((RmpMakerConfigDialog) this.target).setPendingLevel(value);
                }
                break;
            }
            case 3: {
                ((RmpMakerConfigDialog) this.target).setPendingTitle(String.valueOf(editable));
                break;
            }
            case 4: {
                ((RmpMakerConfigDialog) this.target).setPendingArtist(String.valueOf(editable));
                break;
            }
            case 5: {
                ((RmpMakerConfigDialog) this.target).setPendingPath(String.valueOf(editable));
                break;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
