/*
 * Launches MainActivity through the compose rule in a 360x740 dp window, waits for idle, and then
 * gathers every text in its semantics tree. It draws the decor view into a PNG and prints the
 * PNG's path, its size and the texts. Native graphics mode is what makes the drawing produce real
 * pixels.
 */
package com.example.screenrecorder

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.screenrecorder.stubs.UpdateServerStub
import com.example.screenrecorder.update.AppUpdateManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): Robolectric is the Android host here, and
 * this starts the launcher activity as Android would, then leaves a PNG of its first screen in
 * target/start-screen.png and prints the texts it shows. It is not part of the test suite. The launch's
 * update check goes to the update server's stand-in on this machine (stubs/), which offers no newer version.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class AppStart {
    /**
     * A field initialiser runs when JUnit builds the instance, before the rule launches the
     * activity, so updateJsonUrl already points at this server on launch. Serving the build's own
     * version code means the check finds nothing newer.
     */
    private val updateServer = UpdateServerStub(ByteArray(0)).apply {
        latestVersionCode = BuildConfig.VERSION_CODE
        latestVersionName = BuildConfig.VERSION_NAME
        trustItsCertificate()
        AppUpdateManager.updateJsonUrl = versionUrl
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        // The unmerged tree lists every Text node separately. Each node's Text value is a list, so
        // it is flattened.
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        val root = app.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which waitForIdle has settled.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath} (${root.width}x${root.height})")
        println("Texts shown: " + texts.joinToString(" | "))
        updateServer.close()
    }
}
