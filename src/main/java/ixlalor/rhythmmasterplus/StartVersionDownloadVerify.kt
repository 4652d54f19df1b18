/*
 * Verifies a downloaded APK in two stages: the file must be non-empty and signed with the
 * installed package's certificates, and only then are its size and SHA-256 or MD5 digest compared
 * with expected values. Both results are posted with the file as one UiTask on the activity's
 * handler, and the function returns false.
 */
package ixlalor.rhythmmasterplus

import android.content.pm.PackageManager
import ixlalor.rhythmmasterplus.util.RmpUtil
import ixlalor.rhythmmasterplus.util.logError
import java.io.File
import kotlin.jvm.internal.Lambda

class StartVersionDownloadVerify(private val activity: MainActivity, private val expectSize: Int, private val expectSha256: String, private val expectMd5: String) : Lambda<Boolean>(1), Function1<File, Boolean> {
    override fun invoke(file: File) = activity.let {
        // Code 4 is posted before checking starts, so on this handler it runs ahead of the result
        // task posted at the end.
        it.handler.post(UiTaskRunnable(it, 4))
        it.run {
            // errorMessage ends up null only when the file has content and the signer digests
            // match.
            val errorMessage = if (!file.exists() || file.length() <= 0L) {
                getString(StringIds.download_empty_file)
            } else {
                try {
                    val installedInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    val archiveInfo = packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    // An archive the package manager cannot parse is treated as a signature
                    // mismatch.
                    if (archiveInfo == null) {
                        getString(StringIds.apk_signature_mismatch)
                    } else {
                        val installedSigners = with(RmpUtil) { installedInfo.signerDigests() }
                        val archiveSigners = with(RmpUtil) { archiveInfo.signerDigests() }
                        // Rejecting an empty installed set keeps two empty sets from comparing
                        // equal and passing.
                        if (installedSigners.isEmpty() || installedSigners != archiveSigners) {
                            getString(StringIds.apk_signature_mismatch)
                        } else {
                            null
                        }
                    }
                } catch (e: Exception) {
                    logError(e)
                    getString(StringIds.apk_signature_mismatch)
                }
            }
            // When the signature stage fails, metadata is not checked and metadataError stays
            // null.
            val metadataError = if (errorMessage != null) {
                null
            } else {
                val mismatches = mutableListOf<String>()
                // A non-positive expectSize disables this check; with expectSize 1000, a 998-byte
                // file adds a mismatch.
                if (expectSize > 0 && file.length() != expectSize.toLong()) {
                    mismatches.add(getString(StringIds.apk_size_mismatch, expectSize, file.length()))
                }
                // SHA-256 takes precedence; MD5 is only checked when no SHA-256 is given
                when {
                    // The comparison ignores letter case, so the expected digest may be written in
                    // either case.
                    expectSha256.isNotBlank() -> if (!expectSha256.equals(RmpUtil.digest(file, "SHA-256"), true)) {
                        mismatches.add(getString(StringIds.apk_sha256_mismatch))
                    }
                    expectMd5.isNotBlank() -> if (!expectMd5.equals(RmpUtil.digest(file, "MD5"), true)) {
                        mismatches.add(getString(StringIds.apk_md5_mismatch))
                    }
                    else -> Unit
                }
                if (mismatches.isEmpty()) {
                    null
                } else {
                    // All mismatches are joined one per line into the apk_metadata_mismatch
                    // message.
                    getString(StringIds.apk_metadata_mismatch, mismatches.joinToString("\n"))
                }
            }
            handler.post(UiTask(activity, errorMessage, file, metadataError))
        }
        false
    }
}
