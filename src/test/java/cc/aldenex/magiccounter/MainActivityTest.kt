/*
 * Drives MainActivity under Robolectric through clicks and long clicks, then checks the resulting
 * texts, visibility, drawn colours and constraint anchors. JUnit makes a new test instance per
 * method, so the field initialiser gives each test a freshly set-up activity. The helpers look
 * views up under the window's decor view, or under a given root such as a popup, a row or a
 * dialog. The click helpers idle the main looper afterwards, so posted work and dialog dismissals
 * finish before the next assertion. Every settings change goes through one helper that opens the
 * settings dialog, clicks the given ids in order and checks that closing it dismisses it.
 */
package cc.aldenex.magiccounter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Drives each job of MainActivity by clicks and long clicks, as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out and can be drawn and measured.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen: View = activity.window.decorView

    /**
     * The default root is the whole window. Pass a popup or row instead when an id such as
     * manaText or cmdrIncrease repeats in every row, since findViewById returns the first match
     * under the root.
     */
    private fun view(id: Int, root: View = screen): View = root.findViewById(id)
    private fun text(id: Int, root: View = screen) = root.findViewById<TextView>(id).text.toString()
    /**
     * Idling after each click lets anything posted to the main looper run before the test reads
     * views.
     */
    private fun click(id: Int, root: View = screen) { view(id, root).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * Unlike click, this does not idle the looper; the assertions after it expect the counter text
     * to have changed at once.
     */
    private fun longClick(id: Int) = view(id).performLongClick()
    private fun shown(id: Int, root: View = screen) = view(id, root).visibility == View.VISIBLE
    /**
     * The cast throws unless the latest dialog is an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogView(): View = latestDialog().window!!.decorView
    private fun answer(button: Int) { latestDialog().getButton(button).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * The ids are clicked in the given order, each against the current dialog's decor view, and
     * the close button must actually dismiss the dialog.
     */
    private fun settings(vararg ids: Int) {
        click(R.id.settingsButton)
        val dialog = latestDialog()
        ids.forEach { click(it, dialogView()) }
        click(R.id.closeSettingsButton, dialogView())
        assertFalse(dialog.isShowing)
    }
    /**
     * Mana and commander popups reuse the same row ids for both players, so a row is only unique
     * within its popup.
     */
    private fun row(popup: Int, row: Int) = view(row, view(popup))

    @Test
    fun startShowsTwoFreshPanels() {
        // The launcher intent for the package must resolve to MainActivity, and the window must
        // keep the screen on.
        assertEquals(MainActivity::class.java.name, activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!.component!!.className)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(listOf("Player 1", "40", "0", "0"), listOf(R.id.p1Label, R.id.p1HealthText, R.id.p1PoisonText, R.id.p1CmdrButton).map { text(it) })
        assertEquals(listOf("Player 2", "40", "0", "0"), listOf(R.id.p2Label, R.id.p2HealthText, R.id.p2PoisonText, R.id.p2CmdrButton).map { text(it) })
        assertTrue(shown(R.id.divider) && shown(R.id.settingsButton))
        // Every popup starts hidden; one per kind is sampled.
        assertFalse(shown(R.id.p1ManaPopup) || shown(R.id.p2CmdrPopup) || shown(R.id.p1DicePopup))
    }

    @Test
    fun healthMovesByOneOrFiveWithNoFloorAndAnimates() {
        // Trace: 40 +1 = 41, a long click adds 5 to give 46, ten long decrements give -4, and one
        // more click gives -5, with no floor at zero.
        click(R.id.p1HealthIncreaseButton)
        assertEquals("41", text(R.id.p1HealthText))
        longClick(R.id.p1HealthIncreaseButton)
        assertEquals("46", text(R.id.p1HealthText))
        repeat(10) { longClick(R.id.p1HealthDecreaseButton) }
        click(R.id.p1HealthDecreaseButton)
        assertEquals("-5", text(R.id.p1HealthText))
        assertEquals("40", text(R.id.p2HealthText))

        // With the choreographer paused, animation frames advance only as the looper is idled by
        // simulated time.
        ShadowChoreographer.setPaused(true)
        longClick(R.id.p2HealthDecreaseButton)
        assertEquals("35", text(R.id.p2HealthText))
        // The scale animation runs on the health text's grandparent, not the text itself.
        val container = view(R.id.p2HealthText).parent.parent as View
        // After 100 ms the container is enlarged; after 300 ms in total it is back to exactly 1.
        repeat(5) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        assertTrue(container.scaleX > 1.05f)
        repeat(10) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        assertEquals(1f, container.scaleX, 0f)
    }

    @Test
    fun poisonMovesByOneOrFiveAndStopsAtZero() {
        // Trace: 0 +1 +5 = 6, then -5 gives 1, another -5 stops at 0, and a final -1 stays at 0.
        // Player 1's poison is untouched.
        click(R.id.p2PoisonInc)
        longClick(R.id.p2PoisonInc)
        assertEquals("6", text(R.id.p2PoisonText))
        longClick(R.id.p2PoisonDec)
        assertEquals("1", text(R.id.p2PoisonText))
        longClick(R.id.p2PoisonDec)
        click(R.id.p2PoisonDec)
        assertEquals("0", text(R.id.p2PoisonText))
        assertEquals("0", text(R.id.p1PoisonText))
    }

    @Test
    fun manaPoolCountsTintedRowsPerPlayerAndCloses() {
        click(R.id.p1ManaButton)
        assertTrue(shown(R.id.p1ManaPopup))
        repeat(2) { click(R.id.manaIncrease, row(R.id.p1ManaPopup, R.id.manaU)) }
        // Decreasing white from 0 leaves it at 0.
        click(R.id.manaDecrease, row(R.id.p1ManaPopup, R.id.manaW))
        assertEquals("2", text(R.id.manaText, row(R.id.p1ManaPopup, R.id.manaU)))
        assertEquals("0", text(R.id.manaText, row(R.id.p1ManaPopup, R.id.manaW)))
        val colours = mapOf(R.id.manaW to R.color.mtg_white, R.id.manaU to R.color.mtg_blue, R.id.manaB to R.color.mtg_black,
            R.id.manaR to R.color.mtg_red, R.id.manaG to R.color.mtg_green, R.id.manaC to R.color.mtg_colorless)
        for ((id, colour) in colours) {
            val count = view(R.id.manaText, row(R.id.p1ManaPopup, id)) as TextView
            val bitmap = Bitmap.createBitmap(count.width, count.height, Bitmap.Config.ARGB_8888)
            count.draw(Canvas(bitmap))
            // A pixel at mid-width, one eighth down, must carry the row's colour, so the count's
            // background is tinted.
            assertEquals(ContextCompat.getColor(activity, colour), bitmap.getPixel(count.width / 2, count.height / 8))
            // Only the white row uses black text.
            assertEquals(id == R.id.manaW, count.currentTextColor == Color.BLACK)
        }

        // A click on the card is taken by the card and keeps the popup open; a click on the
        // popup's own area closes it.
        click(R.id.p1ManaCard)
        assertTrue(shown(R.id.p1ManaPopup))
        click(R.id.p1ManaPopup)
        assertFalse(shown(R.id.p1ManaPopup))

        // Player 2's pool is separate and starts at 0, and player 1's blue count of 2 survives
        // closing and reopening.
        click(R.id.p2ManaButton)
        assertEquals("0", text(R.id.manaText, row(R.id.p2ManaPopup, R.id.manaU)))
        click(R.id.closeManaButton, view(R.id.p2ManaPopup))
        assertFalse(shown(R.id.p2ManaPopup))
        click(R.id.p1ManaButton)
        assertEquals("2", text(R.id.manaText, row(R.id.p1ManaPopup, R.id.manaU)))
    }

    @Test
    fun clearingTheManaPoolAsksFirst() {
        click(R.id.p2ManaButton)
        click(R.id.manaIncrease, row(R.id.p2ManaPopup, R.id.manaR))
        click(R.id.manaIncrease, row(R.id.p2ManaPopup, R.id.manaG))
        click(R.id.clearManaButton, view(R.id.p2ManaPopup))
        // Declining the confirmation leaves the counts; accepting zeroes every row.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("1", text(R.id.manaText, row(R.id.p2ManaPopup, R.id.manaR)))
        click(R.id.clearManaButton, view(R.id.p2ManaPopup))
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("0", text(R.id.manaText, row(R.id.p2ManaPopup, R.id.manaR)))
        assertEquals("0", text(R.id.manaText, row(R.id.p2ManaPopup, R.id.manaG)))
    }

    /**
     * Resolves cmdrP1 to cmdrP8 by resource name, keeps the visible rows and returns their labels.
     */
    private fun visibleSlots(popup: Int) = (1..8).map { row(popup, activity.resources.getIdentifier("cmdrP$it", "id", activity.packageName)) }
        .filter { it.visibility == View.VISIBLE }.map { text(R.id.playerLabel, it) }

    @Test
    fun commanderDamageHasASlotForEachOtherPlayerAndStopsAtZero() {
        click(R.id.p1CmdrButton)
        // By default player 1 has a slot for each of three other players.
        assertEquals(listOf("To P2", "To P3", "To P4"), visibleSlots(R.id.p1CmdrPopup))
        val toP2 = row(R.id.p1CmdrPopup, R.id.cmdrP2)
        repeat(3) { click(R.id.cmdrIncrease, toP2) }
        assertEquals("3", text(R.id.cmdrText, toP2))
        // Damage dealt to P2 shows on player 2's button, not player 1's, so the button shows
        // damage taken.
        assertEquals(listOf("0", "3"), listOf(text(R.id.p1CmdrButton), text(R.id.p2CmdrButton)))
        // Four decrements from 3 stop at 0, on both the slot and player 2's button.
        repeat(4) { click(R.id.cmdrDecrease, toP2) }
        assertEquals(listOf("0", "0"), listOf(text(R.id.cmdrText, toP2), text(R.id.p2CmdrButton)))

        click(R.id.p1CmdrCard)
        assertTrue(shown(R.id.p1CmdrPopup))
        click(R.id.closeCmdrButton, view(R.id.p1CmdrPopup))
        assertFalse(shown(R.id.p1CmdrPopup))
        click(R.id.p2CmdrButton)
        click(R.id.p2CmdrPopup)
        assertFalse(shown(R.id.p2CmdrPopup))

        // Two decrements drop the players from four to two, leaving player 2 a single slot.
        settings(R.id.playerCountDec, R.id.playerCountDec)
        click(R.id.p2CmdrButton)
        assertEquals(listOf("To P1"), visibleSlots(R.id.p2CmdrPopup))
        // Seven increments from two would reach nine, so stopping at P8 shows the count is capped
        // at eight.
        settings(*IntArray(7) { R.id.playerCountInc })
        click(R.id.p2CmdrButton)
        assertEquals(listOf(1, 3, 4, 5, 6, 7, 8).map { "To P$it" }, visibleSlots(R.id.p2CmdrPopup))
    }

    @Test
    fun commanderButtonShowsTheMostTakenFromAnyOnePlayer() {
        // Opens a panel's commander popup, deals damage to P1 from it, then closes it by clicking
        // the popup.
        fun dealToP1(popup: Int, button: Int, times: Int) {
            click(button)
            repeat(times) { click(R.id.cmdrIncrease, row(popup, R.id.cmdrP1)) }
            click(popup)
        }
        // Trace: P2 deals 2, the starting player moves to 3 so the panels show players 3 and 4, P3
        // deals 5 and P4 deals 1. Player 1's button then shows 5, the largest single source, not
        // the sum of 8.
        dealToP1(R.id.p2CmdrPopup, R.id.p2CmdrButton, 2)
        settings(R.id.startingPlayerInc, R.id.startingPlayerInc)
        dealToP1(R.id.p1CmdrPopup, R.id.p1CmdrButton, 5)
        dealToP1(R.id.p2CmdrPopup, R.id.p2CmdrButton, 1)
        settings(R.id.startingPlayerDec, R.id.startingPlayerDec)
        assertEquals("5", text(R.id.p1CmdrButton))
    }

    @Test
    fun diceRollEveryFaceAndNothingElse() {
        click(R.id.p2DiceButton)
        val popup = view(R.id.p2DicePopup)
        for ((id, sides) in listOf(R.id.rollD4 to 4, R.id.rollD6 to 6, R.id.rollD8 to 8, R.id.rollD10 to 10, R.id.rollD12 to 12, R.id.rollD20 to 20)) {
            // 400 rolls per die must together show exactly the faces 1..sides: each at least once
            // and nothing outside.
            val seen = List(400) { click(id, popup); text(R.id.rollResultText, popup).toInt() }.toSet()
            assertEquals((1..sides).toSet(), seen)
        }
        click(R.id.p2DiceCard)
        assertTrue(shown(R.id.p2DicePopup))
        click(R.id.closeDiceButton, popup)
        assertFalse(shown(R.id.p2DicePopup))
        click(R.id.p1DiceButton)
        click(R.id.p1DicePopup)
        assertFalse(shown(R.id.p1DicePopup))
    }

    private fun params(id: Int) = view(id).layoutParams as ConstraintLayout.LayoutParams

    @Test
    fun oneCounterHidesTheSecondPanelAndReanchorsTheFirst() {
        // Two decrements from two counters leave one, as the dialog's "1" confirms a floor of one.
        settings(R.id.counterCountDec, R.id.counterCountDec)
        assertFalse(shown(R.id.player2Layout) || shown(R.id.divider))
        // With one counter, panel 1 and its popups anchor to the parent top instead of the
        // divider, and the settings button loses its bottom anchor.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params(R.id.player1Layout).topToTop)
        for (popup in listOf(R.id.p1ManaPopup, R.id.p1CmdrPopup, R.id.p1DicePopup)) {
            assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params(popup).topToTop)
            assertEquals(ConstraintLayout.LayoutParams.UNSET, params(popup).topToBottom)
        }
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params(R.id.settingsButton).bottomToBottom)
        click(R.id.settingsButton)
        assertEquals("1", text(R.id.counterCountText, dialogView()))
        click(R.id.closeSettingsButton, dialogView())

        // Two increments from one stop at two.
        settings(R.id.counterCountInc, R.id.counterCountInc)
        assertTrue(shown(R.id.player2Layout) && shown(R.id.divider))
        assertEquals(R.id.divider, params(R.id.player1Layout).topToTop)
        assertEquals(R.id.divider, params(R.id.p1DicePopup).topToBottom)
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params(R.id.p1DicePopup).topToTop)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params(R.id.settingsButton).bottomToBottom)
        click(R.id.settingsButton)
        assertEquals("2", text(R.id.counterCountText, dialogView()))
    }

    private fun panels() = listOf(R.id.p1Label, R.id.p1HealthText, R.id.p2Label, R.id.p2HealthText).map { text(it) }

    @Test
    fun playersAndStartingPlayerKeepTheirBoundsAndThePanelsFollow() {
        // Player 2's health drops to 39 so the test can check which player each panel shows.
        click(R.id.p2HealthDecreaseButton)
        // Three decrements from four players stop at two, and with two counters the starting
        // player cannot move off 1.
        settings(R.id.playerCountDec, R.id.playerCountDec, R.id.playerCountDec, R.id.startingPlayerInc, R.id.startingPlayerDec)
        assertEquals(listOf("Player 1", "40", "Player 2", "39"), panels())
        // With four players and two counters the starting player rises to at most 3 (4 - 2 + 1),
        // so the panels show players 3 and 4.
        settings(R.id.playerCountInc, R.id.playerCountInc, R.id.startingPlayerInc, R.id.startingPlayerInc, R.id.startingPlayerInc)
        assertEquals(listOf("Player 3", "40", "Player 4", "40"), panels())
        // Dropping to three players pulls the starting player down to 2, and player 2 still has 39
        // health.
        settings(R.id.playerCountDec)
        assertEquals(listOf("Player 2", "39", "Player 3", "40"), panels())
    }

    @Test
    fun addingACounterBackClampsTheStartingPlayerAndRedrawsThePanels() {
        // With one counter the starting player can reach 4.
        settings(R.id.counterCountDec, *IntArray(4) { R.id.startingPlayerInc })
        assertEquals("Player 4", text(R.id.p1Label))
        click(R.id.p1HealthDecreaseButton)
        click(R.id.settingsButton)
        val dialog = dialogView()
        assertEquals("4", text(R.id.startingPlayerText, dialog))
        // Adding the second counter clamps the starting player to 3 in the open dialog and redraws
        // both panels, keeping player 4's 39.
        click(R.id.counterCountInc, dialog)
        assertEquals("3", text(R.id.startingPlayerText, dialog))
        assertEquals(listOf("Player 3", "40", "Player 4", "39"), panels())
    }

    @Test
    fun resetMatchAsksThenClearsEveryPlayer() {
        click(R.id.p1HealthDecreaseButton)
        click(R.id.p2PoisonInc)
        click(R.id.p1CmdrButton)
        click(R.id.cmdrIncrease, row(R.id.p1CmdrPopup, R.id.cmdrP2))
        click(R.id.closeCmdrButton, view(R.id.p1CmdrPopup))
        click(R.id.p1ManaButton)
        click(R.id.manaIncrease, row(R.id.p1ManaPopup, R.id.manaB))
        click(R.id.closeManaButton, view(R.id.p1ManaPopup))
        // Player 1 health 39, player 2 poison 1, and the 1 commander damage player 1 dealt to
        // player 2.
        val changed = listOf("39", "1", "1")
        fun counts() = listOf(text(R.id.p1HealthText), text(R.id.p2PoisonText), text(R.id.p2CmdrButton))

        click(R.id.settingsButton)
        val settingsDialog = latestDialog()
        click(R.id.resetMatchButton, dialogView())
        // The settings dialog closes as soon as reset is pressed, before the confirmation is
        // answered.
        assertFalse(settingsDialog.isShowing)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(changed, counts())

        click(R.id.settingsButton)
        click(R.id.resetMatchButton, dialogView())
        // Accepting resets health, poison, commander damage and the mana pool for every player.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("40", "0", "0"), counts())
        click(R.id.p1ManaButton)
        assertEquals("0", text(R.id.manaText, row(R.id.p1ManaPopup, R.id.manaB)))
    }
}
