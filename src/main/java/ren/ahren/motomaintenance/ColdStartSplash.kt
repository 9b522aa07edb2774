/*
 * Coordinates the cold-start splash in two stages: the system SplashScreen is held on screen
 * briefly, then a Compose overlay plays a short brand animation and fades out. The installer runs
 * in onCreate before setContent and returns a handle. The caller should show
 * ColdStartSplashOverlay only when the handle's showComposeOverlay is true, and call dismiss from
 * onFirstFrame so the system splash gives way once the overlay has been laid out. The shared
 * AtomicBoolean is the only link between the handle and the keep-on-screen condition.
 */
package ren.ahren.motomaintenance

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ren.ahren.motomaintenance.core.R

/**
 * 冷启动启动图与动效：
 *
 * 1. 系统 Splash（SplashScreen API）：仅在进程首次创建时保持屏幕，直到 Compose 层通知
 *    或超时（600ms）为止；退出时直接移除系统启动图。
 * 2. Compose 覆盖层：背景色取 splash_background，品牌图标缩放 + app_name 淡入，
 *    随后整体淡出并回调 onFinished。
 */
internal data class ColdStartSplashHandle(
    /** 是否展示 Compose 品牌动效覆盖层（重建时为 false，避免二次闪屏）。 */
    val showComposeOverlay: Boolean,
    private val dismissSystemSplash: () -> Unit,
) {
    /** 结束系统 Splash 的保持条件。 */
    fun dismiss() {
        // Only sets the flag that the keep condition reads. Repeated calls have no further effect
        // because the flag is only ever set to true.
        dismissSystemSplash()
    }
}

internal val SplashFieldColor = Color(0xFF1A84FB)

/**
 * This is an upper bound, so the system splash goes away even if dismiss is never called.
 */
private const val SYSTEM_SPLASH_KEEP_TIMEOUT_MS = 600L

internal fun shouldPlayColdStartOverlay(isFreshProcessCreate: Boolean): Boolean =
    isFreshProcessCreate

/**
 * 在 [ComponentActivity.onCreate] 内调用，须早于 setContent。
 *
 * SplashScreen 仅在冷启动保持（600ms 超时），重建后不驻留；Compose 覆盖层
 * 仅在 savedInstanceState 为 null 时播放。
 */
internal fun ComponentActivity.installMotoColdStartSplash(
    savedInstanceState: Bundle?,
): ColdStartSplashHandle {
    // A fresh start is detected only by a null savedInstanceState. A recreation after a
    // configuration change or process restore passes a Bundle, so it counts as not fresh.
    val isFresh = shouldPlayColdStartOverlay(isFreshProcessCreate = savedInstanceState == null)
    // Starting as already dismissed when not fresh makes the keep condition false at once, so
    // recreated activities never hold the system splash.
    val dismissed = AtomicBoolean(!isFresh)
    // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the timeout.
    val splashStartedAtMs = SystemClock.elapsedRealtime()

    val splash = installSplashScreen()
    // The splash is kept only while both checks hold. For example, it is kept at 450 ms with no
    // dismiss, but released at 600 ms even if dismiss was never called, and released immediately
    // once dismiss runs.
    splash.setKeepOnScreenCondition {
        !dismissed.get() &&
            SystemClock.elapsedRealtime() - splashStartedAtMs < SYSTEM_SPLASH_KEEP_TIMEOUT_MS
    }
    splash.setOnExitAnimationListener { splashScreenViewProvider ->
        // 直接移除系统启动图，不做退出动画
        splashScreenViewProvider.remove()
    }

    // The lambda captures the same AtomicBoolean the keep condition reads.
    return ColdStartSplashHandle(
        showComposeOverlay = isFresh,
        dismissSystemSplash = { dismissed.set(true) },
    )
}

const val COLD_START_ICON_SCALE_FROM = 0.88f
const val COLD_START_ICON_SCALE_MS = 320
const val COLD_START_HOLD_MS = 80
const val COLD_START_EXIT_FADE_MS = 400

/**
 * Compose 层品牌动效覆盖层：使用 [R.drawable.ic_splash_mark] 与应用名。
 */
@Composable
internal fun ColdStartSplashOverlay(
    appName: String,
    onFirstFrame: () -> Unit,
    onFinished: () -> Unit,
) {
    val overlayBackground = colorResource(R.color.splash_background)
    // The icon starts slightly shrunk and grows to full size.
    val iconScale = remember { Animatable(COLD_START_ICON_SCALE_FROM) }
    val overlayAlpha = remember { Animatable(1f) }
    val nameAlpha = remember { Animatable(0f) }
    var firstFrameReported by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Both launches run as children alongside the delay below. The name fade finishes at 60 +
        // 240 = 300 ms, before the 320 ms icon scale ends.
        launch {
            iconScale.animateTo(1f, tween(durationMillis = COLD_START_ICON_SCALE_MS, easing = FastOutSlowInEasing))
        }
        launch {
            nameAlpha.animateTo(1f, tween(durationMillis = 240, delayMillis = 60, easing = FastOutSlowInEasing))
        }
        // The delay is measured from the effect start, not from the end of the launches: 320 + 80
        // = 400 ms. The 400 ms fade follows, so onFinished runs about 800 ms after the effect
        // starts.
        delay((COLD_START_ICON_SCALE_MS + COLD_START_HOLD_MS).toLong())
        overlayAlpha.animateTo(0f, tween(durationMillis = COLD_START_EXIT_FADE_MS, easing = FastOutSlowInEasing))
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = overlayAlpha.value }
            .background(overlayBackground)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .onGloballyPositioned {
                // onGloballyPositioned fires on every layout pass. The flag makes onFirstFrame run
                // once per composition of the overlay.
                if (!firstFrameReported) {
                    firstFrameReported = true
                    onFirstFrame()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_splash_mark),
                contentDescription = appName,
                modifier = Modifier
                    .size(120.dp)
                    .graphicsLayer {
                        scaleX = iconScale.value
                        scaleY = iconScale.value
                    },
            )
            Text(
                text = appName,
                color = Color.White.copy(alpha = nameAlpha.value),
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 0.4.sp,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
    }
}
