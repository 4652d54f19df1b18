package ixlalor.rhythmmasterplus

/**
 * One note fall curve of the `gameFallType` setting: the stored [value], its [label] and the
 * curve shown as [hint] (PlayfieldRenderer.computeYPosition draws them).
 */
data class FallTypeOption(val value: Int, val label: String, val hint: String) {
    companion object {
        val all = listOf(
            FallTypeOption(0, "双曲线", "Y = 1080 - 432000 / (t·s + 400)"),
            FallTypeOption(1, "平方根", "Y = √(max(0, t·s + 480) · 480) · 1.5 - 720"),
            FallTypeOption(2, "自定义公式", "Y 由下落公式计算")
        )
    }
}
