package cc.aldenex.magiccounter

import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTwoFreshPanels() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(listOf("Player 1", "40", "0", "0"), listOf(R.id.p1Label, R.id.p1HealthText, R.id.p1PoisonText, R.id.p1CmdrButton).map(::text))
        assertEquals(listOf("Player 2", "40", "0", "0"), listOf(R.id.p2Label, R.id.p2HealthText, R.id.p2PoisonText, R.id.p2CmdrButton).map(::text))
    }
}
