/*
 * Caps a LinearLayout's measured height. maxHeightDp becomes pixels at each measure and is passed
 * on as an AT_MOST limit, so children still measure below the cap; changing the cap requests a new
 * layout.
 */
package ixlalor.rhythmmasterplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout whose height is capped at maxHeightDp (0: no cap). */
public class MaxSizeLinearLayout extends LinearLayout {
    private int maxHeightDp;

    public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxHeightDp() {
        return maxHeightDp;
    }

    public void setMaxHeightDp(int maxHeightDp) {
        this.maxHeightDp = maxHeightDp;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = (int) (maxHeightDp * getResources().getDisplayMetrics().density);
        // Example: 200 dp at density 2 gives 400 px, so an UNSPECIFIED spec or an offer of 600 px
        // becomes AT_MOST 400, while an offer of 300 px passes through unchanged.
        if (maxHeightDp > 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightMeasureSpec) > maxHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
