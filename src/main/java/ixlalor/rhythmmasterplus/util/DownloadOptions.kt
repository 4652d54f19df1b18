package ixlalor.rhythmmasterplus.util

/**
 * One request to the download client: extra request headers, then onSuccess(saved file path,
 * response content type) or onError(message, cause). onProgress(read, total) reports the bytes
 * received; total is -1 when the server sends no length.
 */
class DownloadOptions {
    var headers: Map<String, String> = emptyMap()
    var onSuccess: ((String, String) -> Unit)? = null
    var onError: ((String, Throwable?) -> Unit)? = null
    var onProgress: ((Int, Int) -> Unit)? = null
}
