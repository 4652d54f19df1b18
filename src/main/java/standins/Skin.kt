// Stand-in for skin.SkinDialog (branch settings, still out of its build; see Acts.kt).
package ixlalor.rhythmmasterplus.skin

class SkinDialog {
    fun show(activity: ixlalor.rhythmmasterplus.MainActivity) {}

    // What rmpmaker/DialogActionListener's skin mode (random pick) reads.
    lateinit var context: SkinContext
    val skinPreviews = ArrayList<SkinPreview>()
    val selectedSkinIds = IntArray(5)
    var selectedGroup = 0
    val previewToViewId = HashMap<Int, Int>()

    class SkinContext(val prefs: android.content.SharedPreferences)

    class SkinPreview(val id: Int) {
        fun containsPreview(slot: Int) = false
    }

    companion object {
        @JvmStatic
        fun drawPreview(dialog: SkinDialog, slot: Int, mode: Int) {}
    }
}
