package cc.aldenex.magiccounter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: it does the host's part, creating MainActivity under Robolectric as Android would, at a
 * phone size, then writes what the window shows to target/main-screen.png and prints the panels' texts. It asserts
 * nothing, and its name keeps it out of Surefire's default run: `mvn test -Dtest=Launch` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for (panel in listOf(
            listOf(R.id.p2Label, R.id.p2HealthText, R.id.p2PoisonText, R.id.p2CmdrButton),
            listOf(R.id.p1Label, R.id.p1HealthText, R.id.p1PoisonText, R.id.p1CmdrButton),
        )) {
            val (label, health, poison, cmdr) = panel.map { activity.findViewById<TextView>(it).text }
            println("$label: health $health, poison $poison, commander damage $cmdr")
        }
        println("Screen written to target/main-screen.png")
    }
}
