package ren.ahren.motomaintenance

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.cloud.CloudSyncStandIn

/**
 * The README's start command: starts the cloud sync server stand-in on this machine and points the
 * app at it, launches MainActivity through its launcher intent under Robolectric, saves a PNG of
 * the first screen under target/ and prints its path.
 * Not a test (surefire's default pattern leaves it out); run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val server = CloudSyncStandIn.start()
        System.setProperty("motolog.api.url", server.url)
        println("Cloud sync stand-in: ${server.url}")
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            composeRule.mainClock.advanceTimeBy(2_000)
            composeRule.waitForIdle()
            val shot = File(System.getProperty("start.screenshot", "target/start-screen.png")).absoluteFile
            shot.parentFile.mkdirs()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Start screen saved: ${shot.path}")
        }
        server.close()
    }
}
