/*
 * Decodes run-length codes of 2-bit palette indices from a BitReader into an int pixel array,
 * filling one set of alternating rows per decodeRows call. lookup and withAlpha are static helpers
 * for guarded table reads and for packing a 4-bit alpha with an RGB value.
 */
package app.render;

import android.graphics.Rect;

import codec.BitReader;

import java.util.Arrays;

public final class PixelRunDecoder {

    public final int[] palette = new int[4];

    public Rect bounds;
    public int[] pixels;

    public int width;

    public int height;

    public boolean mirrored;
    public boolean dirty;

    public int lastRun = -1;
    public int lastValue = -1;

    public static int lookup(final int index, final int[] table) {
        // An out-of-range index, such as 5 with a 4-entry table, falls back to table[0].
        return index >= 0 && index < table.length ? table[index] : table[0];
    }

    public static int withAlpha(final int rgb, final int alpha) {
        // Multiplying by 17 spreads a 4-bit alpha over 0 to 255, so 15 gives 0xFF in the top byte;
        // the RGB part is cut to its low 24 bits.
        return (alpha * 17 << 24) | (rgb & 0xFFFFFF);
    }

    // Fills every second row with run-length coded palette colors, starting at row 0 or row 1
    public final void decodeRows(final BitReader reader, final boolean topDown,
                            final Rect bounds, final int[] pixels) {
        final int width = bounds.width();
        final int height = bounds.height();
        int y = topDown ? 0 : 1;

        int offset = y * width;

        while (true) {
            int column = 0;
            while (true) {
                int bits = 1;
                int value = 0;
                int colorIndex;
                int runLength;
                // Read nibbles until the run code is complete
                while (true) {
                    // The thresholds are 4, 16 and 64, so a code is one to four nibbles. Nibble 9
                    // stops at once, with color 9 & 3 = 1 and run 9 >> 2 = 2. Four zero nibbles
                    // give value 0, and any value under 4 fills to the end of the row.
                    if (value >= bits || bits > 64) {
                        colorIndex = value & 3;
                        runLength = value < 4 ? width : (value >> 2);
                        break;
                    }
                    // With no full nibble left, runLength 0 ends the decode below, so palette[-1] is
                    // never read and the remaining rows stay unfilled.
                    if (reader.bitsLeft() < 4) {
                        colorIndex = -1;
                        runLength = 0;
                        break;
                    }
                    value = (value << 4) | reader.readBits(4);
                    bits <<= 2;
                }

                if (runLength == 0) {
                    return;
                }

                // Clipping each run to the space left keeps writes inside the current row.
                final int count = Math.min(runLength, width - column);
                if (count > 0) {
                    final int end = offset + count;
                    Arrays.fill(pixels, offset, end, palette[colorIndex]);
                    column += count;
                    offset = end;
                }

                if (column >= width) {
                    y += 2;
                    if (y >= height) {
                        return;
                    }
                    offset = y * width;
                    // Aligning here makes each row's first code start on a byte boundary.
                    reader.byteAlign();
                    break;
                }
            }
        }
    }

}
