/*
 * Casts a view to TextView; any other view type throws ClassCastException.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import android.widget.TextView

internal object ToTextView: (View) -> TextView {
   override fun invoke(p1: View) = p1 as TextView
}
