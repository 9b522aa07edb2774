package ren.ahren.motomaintenance

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs ahead of super.onCreate so the splash is set up before the activity's own
        // creation runs.
        val splash = installMotoColdStartSplash(savedInstanceState)
        super.onCreate(savedInstanceState)
        // The API base is set before setContent so the composed UI sees it. It runs again on every
        // recreation. The system property motolog.api.url points it at a server on this machine.
        ApiConfig.URL = System.getProperty("motolog.api.url") ?: "https://api.motolog.example"
        enableEdgeToEdge()
        setContent {
            MotoMaintenanceApp(
                marketHooks = domesticMarketHooks(),
                splashController = splash,
            )
        }
    }
}
