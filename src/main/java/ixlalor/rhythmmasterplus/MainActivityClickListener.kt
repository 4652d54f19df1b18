/*
 * Handles clicks on MainActivity's version and detail controls, and mode picks the action. Modes 0
 * and 1 confirm or discard a downloaded APK; both hide the confirm row and reset the download
 * state. Mode 2 checks for updates. Modes 3 and 4 start a download from updateInfo's min or skin
 * version fields. The remaining modes toggle the clicked view's selected state and its label.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import android.widget.TextView

class MainActivityClickListener(
    private val target: MainActivity, 
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val apk = target.pendingApkFile
                target.findViewById<View>(ViewIds.version_confirm_row).visibility = View.GONE
                // The APK is installed only if the pending file is still on disk. Otherwise a
                // download-failed status is shown.
                if (apk != null && apk.exists()) {
                    val message = target.getString(StringIds.version_verified)
                    target.showVersionStatus(-6301499, message)
                    target.installApk(apk)
                } else {
                    val message = target.getString(StringIds.download_failed)
                    target.showVersionStatus(-38037, message)
                }
                // The reset runs in both branches, after installApk has been called.
                target.resetDownloadState()
            }
            1 -> {
                // The file is deleted before the reference is cleared, so no pending APK is left
                // behind.
                target.pendingApkFile?.delete()
                target.pendingApkFile = null
                target.findViewById<View>(ViewIds.version_confirm_row).visibility = View.GONE
                target.findViewById<TextView>(ViewIds.version_progress_text).visibility = View.GONE
                target.resetDownloadState()
            }
            2 -> {
                target.checkForUpdate()
            }
            3 -> {
                // Size, url and both hashes are passed in this order.
                target.startVersionDownload(
                    target.updateInfo.minVersionSize,
                    target.updateInfo.minVersionUrl, 
                    target.updateInfo.minVersionSha256, 
                    target.updateInfo.minVersionMd5
                )
            }
            4 -> {
                target.startVersionDownload(
                    target.updateInfo.skinVersionSize,
                    target.updateInfo.skinVersionUrl, 
                    target.updateInfo.skinVersionSha256, 
                    target.updateInfo.skinVersionMd5
                )
            }
            5 -> {
                // Mode 5 only flips the selection and the label and stores nothing, unlike the wav
                // toggle.
                v.isSelected = !v.isSelected
                (v as TextView).text = if (v.isSelected) {
                    target.getString(StringIds.detail_start_from_current_on)
                } else {
                    target.getString(StringIds.detail_start_from_current)
                }
            }
            else -> {
                v.isSelected = !v.isSelected
                val textRes = v as TextView
                textRes.text = if (v.isSelected) {
                    target.getString(StringIds.detail_wav_on)
                } else {
                    target.getString(StringIds.detail_wav)
                }
                // The wav choice persists in config as useWav.
                target.config.edit().putBoolean("useWav", v.isSelected).apply()
            }
        }
    }
}
