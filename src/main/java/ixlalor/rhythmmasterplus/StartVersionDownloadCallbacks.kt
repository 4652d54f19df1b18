/*
 * Fills a CallbackHolder for a version download with progress, verification and error handlers
 * that all report back to the same activity; only the verifier receives the expected size and
 * digests.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.util.CallbackHolder
import kotlin.jvm.internal.Lambda

class StartVersionDownloadCallbacks(private val activity: MainActivity, private val expectSize: Int, private val expectSha256: String, private val expectMd5: String) : Lambda<Unit>(1), Function1<CallbackHolder, Unit> {
    override fun invoke(holder: CallbackHolder) = holder.run {
        onProgress = StartVersionDownloadProgress(activity)
        onVerify = StartVersionDownloadVerify(activity, expectSize, expectSha256, expectMd5)
        onError = StartVersionDownloadError(activity)
    }
}
