package ren.ahren.motomaintenance

/** 冷启动开屏句柄：是否播放覆盖层，以及覆盖层首帧回调 */
internal class ColdStartSplashHandle(
    val playOverlay: Boolean,
    val onFirstOverlayFrame: () -> Unit,
)
