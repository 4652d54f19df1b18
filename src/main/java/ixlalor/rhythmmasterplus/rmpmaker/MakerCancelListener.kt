package ixlalor.rhythmmasterplus.rmpmaker

class MakerCancelListener(
    private val maker: RmpMakerConfigDialog
) : android.content.DialogInterface.OnCancelListener {

    override fun onCancel(dialog: android.content.DialogInterface) {
        // Cancelling brings the loading view back unless canCancel allows leaving.
        if (!maker.loaded) maker.alertDialog.show()
    }
}
