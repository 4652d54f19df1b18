package ixlalor.rhythmmasterplus.rmpmaker

import android.view.View
import android.widget.TextView

class FilePickClickListener(
    private val maker: RmpMakerConfigDialog,
    private val target: TextView,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // The target is stored before the picker opens; action 0 picks audio (plus mp4
                // when isVariantMode), any other action picks an image.
                maker.pendingTarget = target
                maker.activity.filePicker.launch(
                    if (maker.isVariantMode) arrayOf("audio/*", "video/mp4")
                    else arrayOf("audio/*")
                )
            }
            else -> {
                maker.pendingTarget = target
                maker.activity.filePicker.launch(arrayOf("image/*"))
            }
        }
    }
}
