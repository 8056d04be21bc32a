package com.prineren.fajralarm

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a phone does, under Robolectric: FajrApp from the manifest, then the
 * launcher activity, and saves its first screen as target/dashboard.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    /**
     * The empty rule launches no activity, so ActivityScenario can start MainActivity from the
     * launcher intent while the rule still finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<FajrApp>()
        // Fails the run if the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launcher).use {
            // Relative to the working directory; the target folder must already exist, since
            // outputStream creates no folders.
            val picture = File("target/dashboard.png")
            picture.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${picture.absolutePath}")
        }
    }
}
