package ixlalor.rhythmmasterplus.rmpmaker

class MakerCancelListener(
    private val maker: RmpMakerConfigDialog
) : android.content.DialogInterface.OnCancelListener {

    override fun onCancel(dialog: android.content.DialogInterface) {
        // Cancelling brings the config dialog back until a chart is loaded.
        if (!maker.loaded) maker.alertDialog.show()
    }
}
