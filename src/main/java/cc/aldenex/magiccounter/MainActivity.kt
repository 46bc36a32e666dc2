/*
 * Runs a two-panel life counter for a multiplayer card game, keeping per-player health, poison,
 * commander damage and mana in a map keyed by player number. The two panels always show players
 * startingPlayer and startingPlayer + 1, so every display read goes through getPlayer with one of
 * those ids and changes with startingPlayer. onCreate binds the buttons and popups; the settings
 * dialog changes counterCount, playerCount and startingPlayer, then calls updateCounterVisibility,
 * updateStartingPlayerBounds and updateAllDisplays to redraw. Popups are filled by setup*InLayout
 * each time they open, which rebinds their listeners to the player currently on that panel.
 */
package cc.aldenex.magiccounter

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.random.Random

class MainActivity : AppCompatActivity() {
    /**
     * Number of visible panels, kept at 1 or 2 by the settings buttons; 1 hides the second panel
     * in updateCounterVisibility.
     */
    private var counterCount = 2
    /**
     * Total players at the table, never below 2 through the decrement button and with no upper
     * limit on increment; it bounds startingPlayer and decides which commander-damage slots are
     * shown.
     */
    private var playerCount = 4
    /**
     * Player number shown on the first panel; the second panel shows the next number. Kept within
     * 1..playerCount - counterCount + 1 so the last panel never points past playerCount.
     */
    private var startingPlayer = 1

    /**
     * Mutable state for one player. Health starts at 40 and mana keys match the six rows set up in
     * setupManaInLayout. cmdr is empty until a value is first written and is keyed by another
     * player's number.
     */
    private class PlayerData {
        var health = 40
        var poison = 0
        val cmdr = mutableMapOf<Int, Int>()
        val mana = mutableMapOf("W" to 0, "U" to 0, "B" to 0, "R" to 0, "G" to 0, "C" to 0)
    }

    /**
     * Entries are created lazily by getPlayer, so a player gets an entry the first time any
     * display or popup asks for them. Clearing the map resets every player to PlayerData defaults.
     */
    private val players = mutableMapOf<Int, PlayerData>()

    /**
     * Returns the existing entry or inserts a fresh default one. Reads therefore never see null,
     * but they can add entries, for example for every player up to playerCount when
     * updateCmdrButton runs.
     */
    private fun getPlayer(id: Int) = players.getOrPut(id) { PlayerData() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView so the dynamic-colour theme overlay,
        // when the device supports it, is in place before any view is inflated.
        DynamicColors.applyToActivityIfAvailable(this)
        super.onCreate(savedInstanceState)
        
        // Keeps the display on while this window is visible, so the screen does not sleep during a
        // match.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        val p1HealthText: TextView = findViewById(R.id.p1HealthText)
        val p1HealthInc: MaterialButton = findViewById(R.id.p1HealthIncreaseButton)
        val p1HealthDec: MaterialButton = findViewById(R.id.p1HealthDecreaseButton)
        val p1PoisonText: TextView = findViewById(R.id.p1PoisonText)
        val p1PoisonInc: MaterialButton = findViewById(R.id.p1PoisonInc)
        val p1PoisonDec: MaterialButton = findViewById(R.id.p1PoisonDec)
        val p1CmdrButton: MaterialButton = findViewById(R.id.p1CmdrButton)
        val p1CmdrPopup: View = findViewById(R.id.p1CmdrPopup)
        val p1ManaButton: MaterialButton = findViewById(R.id.p1ManaButton)
        val p1ManaPopup: View = findViewById(R.id.p1ManaPopup)
        val p1DiceButton: MaterialButton = findViewById(R.id.p1DiceButton)
        val p1DicePopup: View = findViewById(R.id.p1DicePopup)
        
        val p2HealthText: TextView = findViewById(R.id.p2HealthText)
        val p2HealthInc: MaterialButton = findViewById(R.id.p2HealthIncreaseButton)
        val p2HealthDec: MaterialButton = findViewById(R.id.p2HealthDecreaseButton)
        val p2PoisonText: TextView = findViewById(R.id.p2PoisonText)
        val p2PoisonInc: MaterialButton = findViewById(R.id.p2PoisonInc)
        val p2PoisonDec: MaterialButton = findViewById(R.id.p2PoisonDec)
        val p2CmdrButton: MaterialButton = findViewById(R.id.p2CmdrButton)
        val p2CmdrPopup: View = findViewById(R.id.p2CmdrPopup)
        val p2ManaButton: MaterialButton = findViewById(R.id.p2ManaButton)
        val p2ManaPopup: View = findViewById(R.id.p2ManaPopup)
        val p2DiceButton: MaterialButton = findViewById(R.id.p2DiceButton)
        val p2DicePopup: View = findViewById(R.id.p2DicePopup)

        val settingsButton: FloatingActionButton = findViewById(R.id.settingsButton)

        // Each lambda applies a delta to the player now on that panel and returns the new text.
        // Health has no floor and can go negative; poison is clamped to zero below.
        setupCounter(p1HealthInc, p1HealthDec, p1HealthText) { delta ->
            val p = getPlayer(startingPlayer)
            p.health += delta
            "${p.health}"
        }
        setupCounter(p1PoisonInc, p1PoisonDec, p1PoisonText) { delta ->
            val p = getPlayer(startingPlayer)
            // Example: poison 2 with a long-press decrement gives 2 - 5 = -3, which is clamped to
            // 0.
            p.poison = (p.poison + delta).coerceAtLeast(0)
            "${p.poison}"
        }
        
        setupCounter(p2HealthInc, p2HealthDec, p2HealthText) { delta ->
            val p = getPlayer(startingPlayer + 1)
            p.health += delta
            "${p.health}"
        }
        setupCounter(p2PoisonInc, p2PoisonDec, p2PoisonText) { delta ->
            val p = getPlayer(startingPlayer + 1)
            p.poison = (p.poison + delta).coerceAtLeast(0)
            "${p.poison}"
        }

        // Popups are refilled every time they open, so they show whichever player startingPlayer
        // points at now. setOnClickListener replaces earlier listeners rather than adding more.
        p1ManaButton.setOnClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            p1ManaPopup.visibility = View.VISIBLE
            setupManaInLayout(startingPlayer, p1ManaPopup) 
        }
        p2ManaButton.setOnClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            p2ManaPopup.visibility = View.VISIBLE
            setupManaInLayout(startingPlayer + 1, p2ManaPopup) 
        }
        p1DiceButton.setOnClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            p1DicePopup.visibility = View.VISIBLE
            setupDiceInLayout(p1DicePopup) 
        }
        p2DiceButton.setOnClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            p2DicePopup.visibility = View.VISIBLE
            setupDiceInLayout(p2DicePopup) 
        }

        // Commander popups open without haptic feedback, unlike the mana and dice popups.
        p1CmdrButton.setOnClickListener { p1CmdrPopup.visibility = View.VISIBLE; setupCmdrInLayout(startingPlayer, p1CmdrPopup) }
        p2CmdrButton.setOnClickListener { p2CmdrPopup.visibility = View.VISIBLE; setupCmdrInLayout(startingPlayer + 1, p2CmdrPopup) }

        // Tapping the dimmed overlay outside the card hides the popup.
        p1ManaPopup.setOnClickListener { p1ManaPopup.visibility = View.GONE }
        // The empty listener makes the card clickable, so a tap on the card is handled there and
        // does not reach the overlay's dismiss listener.
        p1ManaPopup.findViewById<View>(R.id.p1ManaCard).setOnClickListener { }
        
        p2ManaPopup.setOnClickListener { p2ManaPopup.visibility = View.GONE }
        p2ManaPopup.findViewById<View>(R.id.p2ManaCard).setOnClickListener { }
        
        p1CmdrPopup.setOnClickListener { p1CmdrPopup.visibility = View.GONE }
        p1CmdrPopup.findViewById<View>(R.id.p1CmdrCard).setOnClickListener { }
        
        p2CmdrPopup.setOnClickListener { p2CmdrPopup.visibility = View.GONE }
        p2CmdrPopup.findViewById<View>(R.id.p2CmdrCard).setOnClickListener { }
        
        p1DicePopup.setOnClickListener { p1DicePopup.visibility = View.GONE }
        p1DicePopup.findViewById<View>(R.id.p1DiceCard).setOnClickListener { }
        
        p2DicePopup.setOnClickListener { p2DicePopup.visibility = View.GONE }
        p2DicePopup.findViewById<View>(R.id.p2DiceCard).setOnClickListener { }

        p1ManaPopup.findViewById<View>(R.id.closeManaButton).setOnClickListener { p1ManaPopup.visibility = View.GONE }
        p2ManaPopup.findViewById<View>(R.id.closeManaButton).setOnClickListener { p2ManaPopup.visibility = View.GONE }
        p1DicePopup.findViewById<View>(R.id.closeDiceButton).setOnClickListener { p1DicePopup.visibility = View.GONE }
        p2DicePopup.findViewById<View>(R.id.closeDiceButton).setOnClickListener { p2DicePopup.visibility = View.GONE }
        p1CmdrPopup.findViewById<View>(R.id.closeCmdrButton).setOnClickListener { p1CmdrPopup.visibility = View.GONE }
        p2CmdrPopup.findViewById<View>(R.id.closeCmdrButton).setOnClickListener { p2CmdrPopup.visibility = View.GONE }

        settingsButton.setOnClickListener {
            // A new settings view is inflated for each opening, and the current field values are
            // copied into its texts below.
            val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle("Settings")
                .setView(dialogView)
                .show()

            val countText: TextView = dialogView.findViewById(R.id.counterCountText)
            countText.text = counterCount.toString()
            dialogView.findViewById<View>(R.id.counterCountDec).setOnClickListener {
                // Keeps counterCount at 1 or more. Fewer panels raise the highest allowed
                // startingPlayer, so updateStartingPlayerBounds never clamps here and only
                // refreshes the text.
                if (counterCount > 1) {
                    counterCount--
                    countText.text = counterCount.toString()
                    updateCounterVisibility()
                    updateStartingPlayerBounds(dialogView)
                }
            }
            dialogView.findViewById<View>(R.id.counterCountInc).setOnClickListener {
                // Going from 1 to 2 panels lowers the highest allowed startingPlayer by one.
                // Example: 4 players at startingPlayer 4 clamps to 3, and the second panel then
                // shows player 4.
                if (counterCount < 2) {
                    counterCount++
                    countText.text = counterCount.toString()
                    updateCounterVisibility()
                    updateStartingPlayerBounds(dialogView)
                    updateAllDisplays()
                }
            }

            val pCountText: TextView = dialogView.findViewById(R.id.playerCountText)
            pCountText.text = playerCount.toString()
            dialogView.findViewById<View>(R.id.playerCountDec).setOnClickListener {
                // The floor of 2 players means the range 1..playerCount used in updateCmdrButton
                // is never empty.
                if (playerCount > 2) {
                    playerCount--
                    pCountText.text = playerCount.toString()
                    updateStartingPlayerBounds(dialogView)
                    updateAllDisplays()
                }
            }
            // Raising playerCount only widens the allowed range, but the bounds call still
            // refreshes the starting-player text.
            dialogView.findViewById<View>(R.id.playerCountInc).setOnClickListener {
                playerCount++
                pCountText.text = playerCount.toString()
                updateStartingPlayerBounds(dialogView)
                updateAllDisplays()
            }

            val sPlayerText: TextView = dialogView.findViewById(R.id.startingPlayerText)
            sPlayerText.text = startingPlayer.toString()
            dialogView.findViewById<View>(R.id.startingPlayerDec).setOnClickListener {
                if (startingPlayer > 1) {
                    startingPlayer--
                    sPlayerText.text = startingPlayer.toString()
                    updateAllDisplays()
                }
            }
            dialogView.findViewById<View>(R.id.startingPlayerInc).setOnClickListener {
                // Upper limit is the same formula as updateStartingPlayerBounds. Example: 5
                // players and 2 panels allow startingPlayer up to 4, showing players 4 and 5.
                if (startingPlayer < playerCount - counterCount + 1) {
                    startingPlayer++
                    sPlayerText.text = startingPlayer.toString()
                    updateAllDisplays()
                }
            }

            dialogView.findViewById<View>(R.id.resetMatchButton).setOnClickListener {
                // The settings dialog is closed before the confirmation dialog opens, so only one
                // dialog is on screen.
                dialog.dismiss()
                showResetConfirmation()
            }

            dialogView.findViewById<View>(R.id.closeSettingsButton).setOnClickListener {
                dialog.dismiss()
            }
        }

        // Applies the layout for the default counterCount and fills both panels from freshly
        // created default players.
        updateCounterVisibility()
        updateAllDisplays()
    }

    /**
     * Clamps startingPlayer to playerCount - counterCount + 1 after either count changes, then
     * writes the value into the open dialog. Example: 3 players and 2 panels give a maximum of 2,
     * so a startingPlayer of 3 becomes 2.
     */
    private fun updateStartingPlayerBounds(dialogView: View) {
        val maxStarting = playerCount - counterCount + 1
        if (startingPlayer > maxStarting) {
            startingPlayer = maxStarting
        }
        val sPlayerText: TextView = dialogView.findViewById(R.id.startingPlayerText)
        sPlayerText.text = startingPlayer.toString()
    }

    /**
     * Switches the constraint layout between one full-screen panel and two panels split by the
     * divider. It moves the first panel, its three popups and the settings button, and writes each
     * LayoutParams back so the view is laid out again.
     */
    private fun updateCounterVisibility() {
        val p1: View = findViewById(R.id.player1Layout)
        val p2: View = findViewById(R.id.player2Layout)
        val divider: View = findViewById(R.id.divider)
        val settingsButton: View = findViewById(R.id.settingsButton)
        
        val settingsParams = settingsButton.layoutParams as ConstraintLayout.LayoutParams
        
        val p1ManaPopup: View = findViewById(R.id.p1ManaPopup)
        val p1CmdrPopup: View = findViewById(R.id.p1CmdrPopup)
        val p1DicePopup: View = findViewById(R.id.p1DicePopup)

        // One-panel branch: the second panel and divider are removed from layout, and the first
        // panel is stretched to the parent's full height.
        if (counterCount == 1) {
            p2.visibility = View.GONE
            divider.visibility = View.GONE
            
            val params = p1.layoutParams as ConstraintLayout.LayoutParams
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            p1.layoutParams = params
            
            // Re-anchor popups to the top of the parent
            val applyPopupParams = { popup: View ->
                val pp = popup.layoutParams as ConstraintLayout.LayoutParams
                pp.topToBottom = ConstraintLayout.LayoutParams.UNSET
                pp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                popup.layoutParams = pp
            }
            // Only the first panel's popups are re-anchored because only that panel stays visible.
            applyPopupParams(p1ManaPopup)
            applyPopupParams(p1CmdrPopup)
            applyPopupParams(p1DicePopup)
            
            // 64dp top padding for the single counter
            val topPad = (64 * resources.displayMetrics.density).toInt()
            p1.setPadding(0, topPad, 0, 0)

            val p1Dice = p1.findViewById<View>(R.id.p1DiceButton)
            val diceParams = p1Dice.layoutParams as ConstraintLayout.LayoutParams
            diceParams.marginStart = (16 * resources.displayMetrics.density).toInt()
            p1Dice.layoutParams = diceParams

            // The settings button loses its bottom anchor and is centred horizontally near the
            // top. Example: at density 2.0, topPad is 128 px and the button's top margin is 128 +
            // 32 = 160 px.
            settingsParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            settingsParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            settingsParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            settingsParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            settingsParams.marginStart = 0
            settingsParams.bottomMargin = 0
            // Place the settings button 16dp below the top padding
            settingsParams.topMargin = topPad + (16 * resources.displayMetrics.density).toInt()
        } else {
            // Two-panel branch: anchors are reset to the divider and the padding and margins from
            // the one-panel branch are cleared, so switching back and forth returns the same
            // layout.
            p2.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
            
            val params = p1.layoutParams as ConstraintLayout.LayoutParams
            // The first panel's top is tied to the divider's top, not to the parent.
            params.topToTop = R.id.divider
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            p1.layoutParams = params
            
            // The first panel's popups sit below the divider; topToTop is unset so the
            // single-panel parent anchor does not remain.
            val applyPopupParams = { popup: View ->
                val pp = popup.layoutParams as ConstraintLayout.LayoutParams
                pp.topToTop = ConstraintLayout.LayoutParams.UNSET
                pp.topToBottom = R.id.divider
                popup.layoutParams = pp
            }
            applyPopupParams(p1ManaPopup)
            applyPopupParams(p1CmdrPopup)
            applyPopupParams(p1DicePopup)

            p1.setPadding(0, 0, 0, 0)

            val p1Dice = p1.findViewById<View>(R.id.p1DiceButton)
            val diceParams = p1Dice.layoutParams as ConstraintLayout.LayoutParams
            diceParams.marginStart = (16 * resources.displayMetrics.density).toInt()
            p1Dice.layoutParams = diceParams

            settingsParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            settingsParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            settingsParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            settingsParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            settingsParams.marginStart = 0
            settingsParams.topMargin = 0
            settingsParams.bottomMargin = 0
        }
        
        // Applied once after both branches have edited the same settingsParams object.
        settingsButton.layoutParams = settingsParams
    }

    private fun showResetConfirmation() {
        // On confirm, every PlayerData is dropped, including mana and commander damage, and the
        // displays are rebuilt from defaults. Cancel leaves the data as it is.
        MaterialAlertDialogBuilder(this)
            .setTitle("Reset Match?")
            .setMessage("This will clear all health, poison, commander damage, and mana pools.")
            .setPositiveButton("Reset") { _, _ ->
                players.clear()
                updateAllDisplays()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Binds a +/- pair to an update lambda: a tap passes ±1 and a long press passes ±5. The text
     * shows whatever string the lambda returns, and the panel pulses after each change.
     */
    private fun setupCounter(inc: View, dec: View, text: TextView, update: (Int) -> String) {
        // The pulse targets the text's grandparent; the safe cast gives null when that parent is
        // not a View, and animateChange then does nothing.
        val container = text.parent.parent as? View
        
        inc.setOnClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            text.text = update(1)
            animateChange(container)
        }
        inc.setOnLongClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            text.text = update(5)
            animateChange(container)
            // Returning true consumes the long press, so the click listener does not also fire and
            // add another ±1.
            true
        }
        dec.setOnClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            text.text = update(-1)
            animateChange(container)
        }
        dec.setOnLongClickListener { 
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            text.text = update(-5)
            animateChange(container)
            true
        }
    }

    /**
     * Scales the view up to 110% over 100 ms, then the end action scales it back to 100% over
     * another 100 ms. A null view skips the whole chain.
     */
    private fun animateChange(view: View?) {
        view?.animate()
            ?.scaleX(1.1f)
            ?.scaleY(1.1f)
            ?.setDuration(100)
            ?.withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }
            ?.start()
    }

    private fun setupDiceInLayout(container: View) {
        val resultText: TextView = container.findViewById(R.id.rollResultText)
        container.findViewById<View>(R.id.rollD4).setOnClickListener { roll(resultText, 4) }
        container.findViewById<View>(R.id.rollD6).setOnClickListener { roll(resultText, 6) }
        container.findViewById<View>(R.id.rollD8).setOnClickListener { roll(resultText, 8) }
        container.findViewById<View>(R.id.rollD10).setOnClickListener { roll(resultText, 10) }
        container.findViewById<View>(R.id.rollD12).setOnClickListener { roll(resultText, 12) }
        container.findViewById<View>(R.id.rollD20).setOnClickListener { roll(resultText, 20) }
    }

    private fun roll(resultText: TextView, sides: Int) {
        resultText.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // nextInt(sides) yields 0..sides-1, so adding 1 gives 1..sides. Example: a d20 draw of 0
        // shows 1 and a draw of 19 shows 20.
        val result = Random.nextInt(sides) + 1
        resultText.text = result.toString()
        animateChange(resultText)
    }

    /**
     * Fills the mana popup from the player's stored counts and binds each row's +/- to that
     * player's map. It runs on every opening and again after a clear, so texts and listeners
     * always match the current data.
     */
    private fun setupManaInLayout(playerId: Int, container: View) {
        val pData = getPlayer(playerId)
        val types = listOf("W", "U", "B", "R", "G", "C")
        val colors = mapOf("W" to R.color.mtg_white, "U" to R.color.mtg_blue, "B" to R.color.mtg_black, "R" to R.color.mtg_red, "G" to R.color.mtg_green, "C" to R.color.mtg_colorless)

        types.forEach { s ->
            val row = container.findViewById<View>(resources.getIdentifier("mana$s", "id", packageName))
            // The row views are looked up by name built from the mana key, so the layout needs ids
            // manaW, manaU, manaB, manaR, manaG and manaC; a missing id makes findViewById return
            // null.
            val text = row.findViewById<TextView>(R.id.manaText)
            val inc = row.findViewById<View>(R.id.manaIncrease)
            val dec = row.findViewById<View>(R.id.manaDecrease)

            text.text = (pData.mana[s] ?: 0).toString()
            // Tints each count's background with that type's colour resource; the white row also
            // gets black text.
            text.background.setTint(ContextCompat.getColor(this, colors[s]!!))
            if (s == "W") text.setTextColor(ContextCompat.getColor(this, R.color.black))

            // Increments have no upper bound, while decrements below are clamped at zero, the same
            // as poison.
            inc.setOnClickListener { 
                it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                pData.mana[s] = (pData.mana[s] ?: 0) + 1
                text.text = pData.mana[s].toString() 
            }
            dec.setOnClickListener { 
                it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                pData.mana[s] = ((pData.mana[s] ?: 0) - 1).coerceAtLeast(0)
                text.text = pData.mana[s].toString() 
            }
        }

        // Clearing needs confirmation; after zeroing all six counts it reruns this setup to redraw
        // the row texts.
        container.findViewById<View>(R.id.clearManaButton).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            MaterialAlertDialogBuilder(this)
                .setTitle("Clear Mana Pool?")
                .setMessage("This will reset all mana counts to zero.")
                .setPositiveButton("Clear") { _, _ ->
                    types.forEach { t -> pData.mana[t] = 0 }
                    setupManaInLayout(playerId, container)
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Shows one commander-damage slot for each other player, up to eight slots, and stores the
     * values in this player's cmdr map under the other player's number.
     */
    private fun setupCmdrInLayout(playerId: Int, container: View) {
        val pData = getPlayer(playerId)
        val maxSlots = 8
        
        for (i in 1..maxSlots) {
            val slotId = resources.getIdentifier("cmdrP$i", "id", packageName)
            // getIdentifier returns 0 when no view with that name exists, so absent slot ids are
            // skipped.
            if (slotId == 0) continue
            
            val slot = container.findViewById<View>(slotId)
            
            // A slot is shown only for a real player other than the popup's owner. Example: 3
            // players opened for player 2 shows slots 1 and 3 and hides 2 and 4 through 8.
            if (i <= playerCount && i != playerId) {
                slot.visibility = View.VISIBLE
                val text = slot.findViewById<TextView>(R.id.cmdrText)
                val inc = slot.findViewById<View>(R.id.cmdrIncrease)
                val dec = slot.findViewById<View>(R.id.cmdrDecrease)
                val label = slot.findViewById<TextView>(R.id.playerLabel)

                label.text = "To P$i"
                text.text = (pData.cmdr[i] ?: 0).toString()

                inc.setOnClickListener { 
                    pData.cmdr[i] = (pData.cmdr[i] ?: 0) + 1
                    text.text = pData.cmdr[i].toString()
                    // Both panel buttons are refreshed because the changed entry may be the value
                    // either panel's player shows.
                    updateCmdrButton(1)
                    updateCmdrButton(2)
                }
                dec.setOnClickListener { 
                    pData.cmdr[i] = ((pData.cmdr[i] ?: 0) - 1).coerceAtLeast(0)
                    text.text = pData.cmdr[i].toString()
                    updateCmdrButton(1)
                    updateCmdrButton(2)
                }
            } else {
                slot.visibility = View.GONE
            }
        }
    }

    /**
     * Sets a panel's commander button to the highest value any player has recorded under that
     * panel's player number. Example: player 1 records 7 under key 3 and player 2 records 4, so
     * panel player 3 shows 7.
     */
    private fun updateCmdrButton(panel: Int) {
        val playerId = if (panel == 1) startingPlayer else startingPlayer + 1
        val buttonId = if (panel == 1) R.id.p1CmdrButton else R.id.p2CmdrButton
        val button = findViewById<MaterialButton>(buttonId)
        
        // getPlayer creates entries for players not yet seen, and they count as 0.
        val maxDamage = (1..playerCount)
            .map { getPlayer(it).cmdr[playerId] ?: 0 }
            .maxOrNull() ?: 0
            
        button.text = maxDamage.toString()
    }

    /**
     * Rewrites both panels' labels, health, poison and commander buttons from the players now at
     * startingPlayer and startingPlayer + 1. Call it after any change to startingPlayer,
     * playerCount or the player map.
     */
    private fun updateAllDisplays() {
        val p1 = getPlayer(startingPlayer)
        findViewById<TextView>(R.id.p1HealthText).text = p1.health.toString()
        findViewById<TextView>(R.id.p1PoisonText).text = p1.poison.toString()
        findViewById<TextView>(R.id.p1Label).text = "Player $startingPlayer"

        val p2 = getPlayer(startingPlayer + 1)
        findViewById<TextView>(R.id.p2HealthText).text = p2.health.toString()
        findViewById<TextView>(R.id.p2PoisonText).text = p2.poison.toString()
        findViewById<TextView>(R.id.p2Label).text = "Player ${startingPlayer + 1}"
        
        updateCmdrButton(1)
        updateCmdrButton(2)
    }
}
