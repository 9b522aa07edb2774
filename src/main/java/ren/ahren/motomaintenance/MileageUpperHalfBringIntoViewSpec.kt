/*
 * Gives Compose's bring-into-view scroll distance by passing the focused item's offset and size
 * and the container size straight to mileageImeScrollDelta.
 */
package ren.ahren.motomaintenance

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * 里程表单等 IME 场景的 BringIntoView 策略：
 * 不使用 Compose 默认的滚动距离，将焦点项保持在可见内容区上半部分。
 */
object MileageUpperHalfBringIntoViewSpec : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        mileageImeScrollDelta(offset, size, containerSize)
}
