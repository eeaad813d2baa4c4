/*
 * Plays the game through MainActivity under Robolectric, as a player would. Tests click menu texts
 * and tap the Canvas while they read the view model and feed it boars directly. Time moves only
 * when idle advances the paused main looper and then waits for Compose, so each game loop tick is
 * stepped by hand. The best score is read back from the same DataStore the game writes, which is
 * cleared before every test. Sounds are checked through Robolectric's shadow of the SoundPool held
 * inside the view model.
 */
package fr.pelneren.sangliergamebyblocmoteur

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.SoundPool
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The game's jobs played through MainActivity, as a player would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each access asks the provider again and gets the instance already kept for the activity, so
     * tests see the same state the screen draws.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    /**
     * Without this, a best score saved by an earlier test would break the "MEILLEUR SCORE : 0" and
     * best-score checks.
     */
    @Before fun clearBestScore() = runBlocking<Unit> { getDataStore(rule.activity).edit { it.clear() } }

    @Test fun startShowsMenu() {
        rule.onNodeWithText("LANCER LE JEU").assertExists()
        rule.onNodeWithText("FAIRE UN DON").assertExists()
        waitForText("MEILLEUR SCORE : 0")
    }

    @Test fun startGameShowsHudAndMovesBoar() {
        rule.onNodeWithText("LANCER LE JEU").performClick()
        idle(100)
        listOf("SCORE: 0", "NIVEAU: 1", "VIES: ❤️❤️❤️", "SANGLIERS: 0", "Voiture prête !")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // Shows that the loop moved the boar down during the 100 ms of ticks.
        assertTrue(vm.sangliers.first().y > 450f)
    }

    @Test fun tapOnBoarRepelsIt() {
        rule.onNodeWithText("LANCER LE JEU").performClick()
        idle(16)
        val boar = vm.sangliers.first()
        val size = rule.onRoot().fetchSemanticsNode().size
        rule.onRoot().performTouchInput {
            // Scales world units to the root's pixels. For example, on a 480 px wide root a boar
            // at world x 500 is tapped at 240.
            click(Offset(boar.x * size.width / 1000f, boar.y * size.height / 1500f))
        }
        rule.onNodeWithText("SCORE: 10").assertExists()
        rule.onNodeWithText("SANGLIERS: 1").assertExists()
        assertTrue(soundPlayed(vm, R.raw.impact) && soundPlayed(vm, R.raw.victory))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun bossHitFlashIsDrawnOnTheBoss() {
        rule.onNodeWithText("LANCER LE JEU").performClick()
        idle(16)
        val boss = Sanglier(500f, 600f, 500f, 0f, 8, 8, true)
        vm.sangliers.clear()
        vm.sangliers.add(boss)
        val view = rule.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        fun centre(): Int {
            rule.waitForIdle()
            view.draw(Canvas(image))
            return image.getPixel(image.width / 2, image.height * 2 / 5)
        }
        // World (500, 600) is drawn at half the width and two fifths of the height.
        val plain = centre()
        // isHit is Compose state, so the next draw in centre() shows the flash.
        boss.isHit = true
        assertTrue(Color.red(centre()) > Color.red(plain))
    }

    @Test fun boarsReachingTheCarEndTheGameAndSaveBestScore() {
        startAndScore10()
        reachCar(boss = false)
        rule.onNodeWithText("VIES: ❤️❤️").assertExists()
        assertTrue(soundPlayed(vm, R.raw.damage))
        reachCar(boss = true)
        assertTrue(vm.gameState.isGameOver)
        assertEquals("GAME OVER ! La voiture est en pièces.", vm.gameState.message)
        // Polls because the save reaches DataStore only after the game-over frame.
        rule.waitUntil(5_000) { bestScore() == 10 }
    }

    @Test fun gameOverMenuShowsNewBestScore() {
        gameOverWithScore10()
        rule.onNodeWithText("Votre score : 10", substring = true).assertExists()
        rule.onNodeWithText("MENU PRINCIPAL").performClick()
        waitForText("MEILLEUR SCORE : 10")
    }

    @Test fun gameOverRestartStartsFreshGame() {
        gameOverWithScore10()
        rule.onNodeWithText("RECOMMENCER").performClick()
        idle(16)
        rule.onNodeWithText("SCORE: 0").assertExists()
        rule.onNodeWithText("VIES: ❤️❤️❤️").assertExists()
        assertTrue(!vm.gameState.isGameOver && vm.sangliers.first().y > 450f)
    }

    @Test fun donateOpensDonationPage() {
        rule.onNodeWithText("FAIRE UN DON").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID", intent.dataString)
    }

    private fun startAndScore10() {
        rule.onNodeWithText("LANCER LE JEU").performClick()
        idle(16)
        vm.onTapSanglier(vm.sangliers.first().id)
    }

    private fun gameOverWithScore10() {
        startAndScore10()
        reachCar(boss = true)
        // Together with the plain boar, the boss takes the last lives, as the earlier test shows
        // in the other order.
        reachCar(boss = false)
    }

    private fun reachCar(boss: Boolean) {
        // Placed at y 1499, at the bottom of the 1500-high world, so the next tick lets it reach
        // the car.
        vm.sangliers.add(Sanglier(500f, 1499f, 500f, 2.4f, 1, 1, boss))
        idle(16)
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Lets Compose recompose after the looper work, so the HUD text matches the new state.
        rule.waitForIdle()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns null while nothing has been saved since the clear in clearBestScore.
     */
    private fun bestScore() = runBlocking { getDataStore(rule.activity).data.first()[intPreferencesKey("high_score")] }
}

/** Reads the view model's private SoundPool to ask Robolectric's shadow what was played. */
fun soundPlayed(vm: GameViewModel, resId: Int): Boolean {
    // Uses reflection to read a private field by name. The !! makes a null field fail the test at
    // once.
    fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
    // Throws NoSuchFieldException if either field name no longer exists.
    return shadowOf(vm.field("soundManager").field("soundPool") as SoundPool).wasResourcePlayed(resId)
}
