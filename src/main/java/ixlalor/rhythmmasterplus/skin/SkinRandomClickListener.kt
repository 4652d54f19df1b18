/*
 * Opens a confirmation dialog when the preview area is clicked; OK hands the skin dialog and radio
 * group to DialogActionListener with code 3, and Cancel only dismisses.
 */
package ixlalor.rhythmmasterplus.skin

import android.app.AlertDialog
import android.view.View
import android.widget.RadioGroup
import ixlalor.rhythmmasterplus.MainActivity
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.rmpmaker.DialogActionListener

/** 皮肤随机按钮监听器 */
class SkinRandomClickListener(private val context: MainActivity, private val group: RadioGroup, private val dialog: SkinDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        AlertDialog.Builder(context)
            .setTitle(R.string.random)
            .setMessage(R.string.skin_random_confirm)
            .setPositiveButton(R.string.ok, DialogActionListener(3, dialog, group))
            .setNegativeButton(R.string.cancel, null).show()
    }
}
