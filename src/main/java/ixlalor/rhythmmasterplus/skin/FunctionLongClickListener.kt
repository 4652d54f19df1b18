/*
 * Adapts a Kotlin lambda into an Android View.OnLongClickListener for long-click handling.
 */
package ixlalor.rhythmmasterplus.skin

import android.view.View

class FunctionLongClickListener(private val handler: (View) -> Boolean) :
    View.OnLongClickListener {
    override fun onLongClick(view: View) = handler.invoke(view)
}
