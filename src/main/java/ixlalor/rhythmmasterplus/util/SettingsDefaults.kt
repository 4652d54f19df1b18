package ixlalor.rhythmmasterplus.util

/**
 * The kinds of value a setting holds; the restore-defaults action writes each by its ordinal.
 */
object SettingsDefaults {
    enum class Kind { BOOL, STRING, INT }
}

/**
 * Every setting's default, written back by "restore defaults" and shown by the settings page.
 * The game falls back to the same values when a stored one is missing or unreadable.
 */
object DefaultSettings {
    val all: List<Entry> = listOf(
        Entry("autoFever", SettingsDefaults.Kind.BOOL, false, null, null),
        Entry("maxHealth", SettingsDefaults.Kind.STRING, "100", null, null),
        Entry("comboHealth", SettingsDefaults.Kind.STRING, "0.19", null, null),
        Entry("missHealth", SettingsDefaults.Kind.STRING, "9.5", null, null),
        Entry("feverTime", SettingsDefaults.Kind.STRING, "10", null, null),
        Entry("judgeTime0", SettingsDefaults.Kind.INT, 34, 1, 500),
        Entry("judgeTime1", SettingsDefaults.Kind.INT, 50, 1, 500),
        Entry("judgeTime2", SettingsDefaults.Kind.INT, 75, 1, 500),
        Entry("judgeTime3", SettingsDefaults.Kind.INT, 105, 1, 500),
        Entry("judgeTime4", SettingsDefaults.Kind.INT, 200, 1, 500),
        Entry("noteSpeedType", SettingsDefaults.Kind.BOOL, false, null, null),
        Entry("gameFallType", SettingsDefaults.Kind.INT, 0, 0, 2),
        Entry("gameFallFormula", SettingsDefaults.Kind.STRING, "", null, null),
        Entry("gameBgAlpha", SettingsDefaults.Kind.INT, 90, 0, 100),
        Entry("highRefreshRate", SettingsDefaults.Kind.BOOL, false, null, null),
        Entry("detailAutoPlay", SettingsDefaults.Kind.BOOL, true, null, null),
        Entry("gameDelay", SettingsDefaults.Kind.INT, 0, -10000, 10000),
        Entry("panelX", SettingsDefaults.Kind.INT, 256, null, null),
        Entry("panelY", SettingsDefaults.Kind.INT, 410, null, null),
        Entry("wavCacheCount", SettingsDefaults.Kind.INT, 10, 1, 50)
    )

    fun of(key: String): Entry = all.first { it.key == key }
}
