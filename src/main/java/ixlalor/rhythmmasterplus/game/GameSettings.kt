/*
 * Builds per-session play settings from source.prefs, and in strict play replaces maxHealth,
 * comboHealth, missHealth, feverTime and judgeTimes with fixed defaults while autoFever,
 * noteSpeedType, fallType, fallFormula and bgAlpha are read either way. Each value is computed
 * once at construction, so later preference changes are not seen. String preferences that do not
 * parse as floats fall back to the same defaults strict play uses. JudgeTracker reads fields of
 * the same names through session.config.
 */
package ixlalor.rhythmmasterplus.game

class GameSettings(val source: GameSession) {
    val maxHealth = if (!source.playStrict) {
        try {
            // The !! turns a null preference into an exception, so it takes the same 100 fallback
            // as a parse failure.
            val value = source.prefs.getString("maxHealth", "")!!.toFloat()
            // A zero or negative value is replaced by 100; JudgeTracker divides by this when it
            // computes lifeRatio.
            if (value <= 0f) 100f else value
        } catch (e: Exception) {
            100f
        }
    } else {
        100f
    }

    val comboHealth = if (!source.playStrict) {
        try {
            source.prefs.getString("comboHealth", "")!!.toFloat()
        } catch (e: Exception) {
            0.19f
        }
    } else {
        0.19f
    }

    /**
     * Stored negated so JudgeTracker can add it to the gauge as a loss: a setting of 9.5 becomes
     * -9.5.
     */
    val missHealth = if (!source.playStrict) {
        val value = try {
            source.prefs.getString("missHealth", "")!!.toFloat()
        } catch (e: Exception) {
            9.5f
        }
        -value
    } else {
        -9.5f
    }

    val autoFever = source.prefs.getBoolean("autoFever", false)

    /**
     * Stored in milliseconds: a setting of 10 seconds becomes 10000, with fractions of a
     * millisecond cut off by toInt.
     */
    val feverTime = if (!source.playStrict) {
        val seconds = try {
            source.prefs.getString("feverTime", "")!!.toFloat()
        } catch (e: Exception) {
            10f
        }
        (seconds * 1000).toInt()
    } else {
        10000
    }

    /**
     * Five windows come from judgeTime0 through judgeTime4, each defaulting to the matching
     * GameSession.timingWindows entry; JudgeTracker.judgeIndex treats index i as grade i.
     */
    val judgeTimes = if (!source.playStrict) {
        val defaults = GameSession.timingWindows
        val indices = IntArray(5) { it }

        val rawList = ArrayList<Int>(5).apply {
            indices.forEach { i ->
                add(source.prefs.getInt("judgeTime$i", defaults[i]))
            }
        }

        // Each window is at least 1 and never narrower than the one before it
        val sanitized = rawList.fold(ArrayList<Int>(rawList.size)) { acc, value ->
            val prev = acc.lastOrNull() ?: 0
            // For example raw [30, 20, 0, 80, 120] becomes [30, 30, 30, 80, 120].
            val next = maxOf(1, value, prev)
            acc.add(next)
            acc
        }
        sanitized.toIntArray()
    } else {
        GameSession.timingWindows
    }

    val noteSpeedType = source.prefs.getBoolean("noteSpeedType", false)
    /**
     * Any stored value other than 1 or 2 maps to 0.
     */
    val fallType = when (source.prefs.getInt("gameFallType", 0)) {
        1 -> 1
        2 -> 2
        else -> 0
    }

    val fallFormula = if (fallType == 2) {
        val expr = try {
            source.prefs.getString("gameFallFormula", "") ?: ""
        } catch (e: Exception) {
            ""
        }
        // Only a parse result that is a TimedEvent yields a value, its moment; anything else
        // leaves fallFormula null.
        val compiled = parseFormula(expr)
        (compiled as? TimedEvent)?.moment
    } else {
        null
    }

    /**
     * Stored as a percentage: the default 90 gives 0.9.
     */
    val bgAlpha = source.prefs.getInt("gameBgAlpha", 90) / 100f
}
