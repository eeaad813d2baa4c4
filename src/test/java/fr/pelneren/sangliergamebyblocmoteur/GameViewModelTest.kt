/*
 * Drives GameViewModel directly under Robolectric, adding boars by hand to its sangliers list and
 * moving time by advancing the paused main looper. The first test walks through the tap rules. A
 * hit that leaves health makes the boar flash and keeps it without scoring, a boss kill scores
 * 100, and a second boss kill raises the level with its sound and message. The second test checks
 * that a game ending below the stored best score leaves that score in DataStore.
 */
package fr.pelneren.sangliergamebyblocmoteur

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that the tap and crash jobs rest on, through the view model. */
@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = GameViewModel(app)

    /**
     * Defaults to y 450, with target x equal to x and speed 2.4. The boar joins the view model's
     * list so that onTapSanglier can find it by id.
     */
    private fun boar(health: Int, boss: Boolean = false, y: Float = 450f) =
        Sanglier(500f, y, 500f, 2.4f, health, health, boss).also { vm.sangliers.add(it) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun tapRules() {
        val tough = boar(health = 2)
        vm.onTapSanglier(tough.id)
        assertTrue(tough.isHit && tough.health == 1 && tough in vm.sangliers)
        assertEquals(0, vm.gameState.score)
        idle(100)
        assertFalse(tough.isHit)

        vm.onTapSanglier(boar(health = 1, boss = true).id)
        assertEquals(100, vm.gameState.score)
        assertEquals(1, vm.gameState.level)
        assertFalse(soundPlayed(vm, R.raw.level_up))

        vm.onTapSanglier(boar(health = 1, boss = true).id)
        assertEquals(2, vm.gameState.level)
        assertEquals("Niveau 2 ! La voiture tient bon !", vm.gameState.message)
        assertTrue(soundPlayed(vm, R.raw.level_up))
    }

    @Test fun lowerScoreKeepsStoredBestScore() = runBlocking {
        val key = intPreferencesKey("high_score")
        getDataStore(app).edit { it[key] = 50 }
        vm.startGame()
        // Kills the single boar that startGame spawns, so the run ends with 10, below the stored
        // 50.
        vm.onTapSanglier(vm.sangliers.single().id)
        boar(health = 1, boss = true, y = 1499f)
        boar(health = 1, y = 1499f)
        // One tick brings both boars at 1499 to the car, which ends the game.
        idle(16)
        assertTrue(vm.gameState.isGameOver)
        // The save edits on the main looper, then writes on DataStore's own thread.
        repeat(30) { idle(10); Thread.sleep(10) }
        assertEquals(50, getDataStore(app).data.first()[key])
    }
}
