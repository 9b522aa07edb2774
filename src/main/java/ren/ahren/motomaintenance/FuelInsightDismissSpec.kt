package ren.ahren.motomaintenance

/** 加油洞察卡片消散动画参数。 */
data class FuelInsightDismissSpec(
    val acknowledgeMs: Int,
    val exitMs: Int,
    val collapseMs: Int,
    val acknowledgeAlpha: Float,
    val exitAlphaStart: Float,
    val exitAlphaEnd: Float,
    val scaleStart: Float,
    val scaleEnd: Float,
    val translateYDp: Float,
    val easingName: String,
    val runsFocusOrbit: Boolean,
    val usesAlarmRed: Boolean,
)
