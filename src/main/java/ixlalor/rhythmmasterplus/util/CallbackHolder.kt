package ixlalor.rhythmmasterplus.util

import java.io.File

/**
 * What a download reports to its caller. On success: onVerify, onFile, then onSuccess with the
 * saved file; on failure: onFailure, then onError. onDone comes in both cases (onComplete sets
 * it); onProgress(read, total) while the body arrives.
 */
open class CallbackHolder() {

    constructor(configure: (CallbackHolder) -> Unit) : this() {
        configure(this)
    }

    var onFile: ((File) -> Boolean)? = null
    var onFailure: (() -> Boolean)? = null
    var onProgress: ((Int, Int) -> Unit)? = null
    var onVerify: ((File) -> Boolean)? = null
    var onError: (() -> Boolean)? = null
    var onDone: (() -> Unit)? = null
    var onSuccess: ((File) -> Unit)? = null

    fun onSuccess(action: (File) -> Unit) {
        onSuccess = action
    }

    fun onFailure(action: () -> Unit) {
        onFailure = { action(); false }
    }

    fun onComplete(action: () -> Unit) {
        onDone = action
    }
}
