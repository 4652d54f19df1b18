package ixlalor.rhythmmasterplus.rmpmaker

class MakerCancelListener(
    private val maker: RmpMakerConfigDialog
) : android.content.DialogInterface.OnCancelListener {

    override fun onCancel(dialog: android.content.DialogInterface) {
        val c = maker
        // Cancelling brings the loading view back unless canCancel allows leaving.
        if (!c.loaded) c.alertDialog.show()
    }
}
