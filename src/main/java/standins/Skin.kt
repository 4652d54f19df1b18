// Stand-in for skin.SkinDialog (branch settings, still out of its build; see Acts.kt).
package ixlalor.rhythmmasterplus.skin

class SkinDialog {
    fun show(activity: ixlalor.rhythmmasterplus.MainActivity) {}
}
