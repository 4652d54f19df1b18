/*
 * Holds one settings key with its kind, value and optional integer bounds.
 */
package ixlalor.rhythmmasterplus.util

data class Entry(
    val key: String,
    val kind: SettingsDefaults.Kind,
    val value: Any,
    val min: Int?,
    val max: Int?
)
