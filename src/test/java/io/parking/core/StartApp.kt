package io.parking.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.splash.SplashFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandIn
import java.io.File

/**
 * The start command (README): runs the server stand-in, launches the launcher activity as a user
 * does, prints the texts on the screen and saves a picture of it to target/start/screen.png.
 * Run with `mvn -B -q test -Dtest=StartApp`; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = StandIn()
        server.start(8089)
        try {
            // as Android does at process start: the manifest's startup provider (the search SDK's initializer)
            val app = RuntimeEnvironment.getApplication()
            app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
            val activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()
            // the splash checks the app's version with the server, then hands over to the next screen
            val end = System.currentTimeMillis() + 10_000
            while (activity.router.backstack.last().controller() is SplashFragment && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView

            val texts = mutableListOf<String>()
            collectTexts(root, texts)
            val out = File("target/start").apply { mkdirs() }
            File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))

            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

            println("Screen texts:")
            texts.forEach { println("  $it") }
            println("Picture: ${File(out, "screen.png").absolutePath}")
        } finally {
            server.shutdown()
        }
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
