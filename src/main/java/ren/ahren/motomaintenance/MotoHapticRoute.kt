/*
 * The route values that the play callback of MotoHaptics takes as its argument.
 */
package ren.ahren.motomaintenance

/**
 * App 内触感反馈的播放路由。
 */
enum class MotoHapticRoute {
    ComposeTextHandleMove,
    ViewClockTick,
    ViewKeyboardTap,
    ViewConfirm,
}
