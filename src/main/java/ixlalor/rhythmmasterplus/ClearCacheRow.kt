/*
 * Looks up the action keyed by the localized clear_cache label and runs it, or yields null when
 * none is registered.
 */
package ixlalor.rhythmmasterplus

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ClearCacheRow(private val actions: Map<String, () -> Unit>, private val activity: MainActivity) : Lambda<Unit?>(0), Function0<Unit?> {
    override fun invoke() = actions[activity.getString(StringIds.clear_cache)]?.invoke()
}
