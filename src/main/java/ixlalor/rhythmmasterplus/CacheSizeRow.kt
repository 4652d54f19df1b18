/*
 * Sums the internal and external cache directory sizes, skipping whichever is null, and returns
 * the total formatted by formatSize.
 */
package ixlalor.rhythmmasterplus

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class CacheSizeRow(private val activity: MainActivity) : Lambda<String>(0), Function0<String> {
    override fun invoke() = with(activity) {
        var total = 0L
        cacheDir?.let { total += directorySize(it) }
        externalCacheDir?.let { total += directorySize(it) }
        formatSize(total)
    }
}
