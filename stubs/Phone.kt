/*
 * The start: the host's part of a phone under Robolectric. Registers the stand-ins, seeds them from
 * stubs/phone.txt (or -Dphone.seed=FILE), starts MainActivity (with -Dphone.intent=URI as a VIEW
 * intent), prints the texts on screen and writes target/screen.png. Run: mvn -q test -Dtest=Phone
 */
package org.weldador.servemessages

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).filter { it.isNotEmpty() } +
            n.children.flatMap { texts(it) }

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        PhoneStubs.install().seed(File(System.getProperty("phone.seed") ?: "stubs/phone.txt").readText())
        val i = System.getProperty("phone.intent")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN)
        ActivityScenario.launch<MainActivity>(i.setClass(app, MainActivity::class.java)).onActivity { a ->
            rule.waitForIdle()
            println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
