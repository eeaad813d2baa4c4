/*
 * Runs a boar-defense game. A coroutine loop spawns boars at a level-dependent interval and moves
 * them down a perspective road about every 16 ms. Boars that pass the bottom cost lives. Taps
 * lower a boar's health, and each kill adds score, which in turn sets the level. `gameState` and
 * `sangliers` are Compose snapshot state read by the UI. `startGame` must be called to begin; it
 * resets both and replaces any running loop.
 */
package fr.pelneren.sangliergamebyblocmoteur

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private val HIGH_SCORE_KEY = intPreferencesKey("high_score")
    private val soundManager = SoundManager(application)

    var gameState by mutableStateOf(GameState())
        private set

    var sangliers: SnapshotStateList<Sanglier> = mutableStateListOf()
        private set

    val highScoreFlow: Flow<Int> = getDataStore(application).data
        .map { preferences -> preferences[HIGH_SCORE_KEY] ?: 0 }

    /**
     * An empty placeholder job lets `startGame` cancel unconditionally, even before any game has
     * run.
     */
    private var gameJob: Job = viewModelScope.launch { }

    fun startGame() {
        gameState = GameState()
        sangliers.clear()
        // Cancel before relaunching so that two loops never move and spawn boars at the same time.
        gameJob.cancel()
        gameJob = viewModelScope.launch { gameLoop() }
    }

    override fun onCleared() {
        super.onCleared()
        soundManager.release()
    }

    private suspend fun gameLoop() {
        // Starting at zero makes the first iteration spawn at once.
        var lastSpawn = 0L
        while (!gameState.isGameOver) {
            val now = System.currentTimeMillis()
            val levelHardness = 1.0 + (gameState.level * 0.15)
            // Level 1 gives a hardness of 1.15 and a spawn interval of 2173 ms; level 10 gives
            // 1000 ms. From level 22 the 600 ms floor applies.
            val spawnRate = (2500 / levelHardness).toLong().coerceAtLeast(600)

            if (now - lastSpawn > spawnRate) {
                spawnSanglier()
                lastSpawn = now
            }

            updateSangliers()
            delay(16)
        }
    }

    private fun spawnSanglier() {
        // From level 5, each spawn has a 15% chance to be a boss.
        val spawnBoss = gameState.level >= 5 && Random().nextFloat() > 0.85f

        // Bosses are slower than regular boars
        val speed = if (spawnBoss) gameState.level * 0.2f + 1f else gameState.level * 0.4f + 2f
        
        // Cibles largeur sur 1200px de scène
        val targetX = (Random().nextFloat() * 1200f) - 100f
        
        // A boss at level 5 gets 5 + 2 = 7 health. Above level 3, regular boars have a 20% chance
        // of 2 health.
        val health = when {
            spawnBoss -> 5 + (gameState.level / 2)
            gameState.level > 3 && Random().nextFloat() > 0.8f -> 2
            else -> 1
        }

        sangliers.add(Sanglier(
            x = 500f, // Départ au centre de la route
            y = 450f, // Départ au sommet légèrement en retrait
            targetX = targetX,
            speed = speed.coerceAtMost(12f),
            health = health,
            maxHealth = health,
            isBoss = spawnBoss
        ))
        
        if (spawnBoss) {
            gameState = gameState.copy(message = "El Phaco Dou Présendité arrive !")
        }
    }

    private fun updateSangliers() {
        val toRemove = mutableListOf<Sanglier>()
        val startY = 450f
        val endY = 1500f
        val totalDist = endY - startY
        val startX = 500f

        // `x` moves linearly from 500 toward `targetX` as `y` goes from 450 to 1500. At y = 975,
        // progress is 0.5, so `x` is halfway. Escaped boars are collected and removed after the
        // loop so the list isn't changed while it is iterated.
        sangliers.forEach { boar ->
            boar.y += boar.speed
            val progress = (boar.y - startY) / totalDist
            boar.x = startX + (boar.targetX - startX) * progress
            
            if (boar.y > endY) {
                toRemove.add(boar)
                takeDamage(boar.isBoss)
            }
        }
        sangliers.removeAll(toRemove)
    }

    fun onTapSanglier(boarId: Long) {
        // The boar is found by id rather than by a stored index, because spawns and removals shift
        // positions between frames.
        val index = sangliers.indexOfFirst { it.id == boarId }
        if (index != -1) {
            val boar = sangliers[index]
            boar.health--
            soundManager.play("impact")

            if (boar.health <= 0) {
                val points = if (boar.isBoss) 100 else 10
                sangliers.removeAt(index)
                updateScore(points)
                soundManager.play("victory")
            } else {
                // This flags a hit flash on the same object, and the flag is cleared 100 ms later.
                boar.isHit = true
                viewModelScope.launch {
                    delay(100)
                    boar.isHit = false
                }
            }
        }
    }

    private fun updateScore(points: Int) {
        val newScore = gameState.score + points
        val newBoars = gameState.boarsRepelled + 1
        // The level comes from the score alone: 190 points gives level 1 and 200 gives level 2.
        // The level-up message is set first, and the later copy keeps it.
        val newLevel = (newScore / 200) + 1
        
        if (newLevel > gameState.level) {
            gameState = gameState.copy(message = "Niveau $newLevel ! La voiture tient bon !")
            soundManager.play("level_up")
        }
        
        gameState = gameState.copy(score = newScore, level = newLevel, boarsRepelled = newBoars)
    }

    private fun takeDamage(isBossHit: Boolean) {
        val damage = if (isBossHit) 2 else 1
        // A boss costs 2 lives. The count is clamped at 0, so 1 life minus 2 gives 0.
        val newLives = (gameState.lives - damage).coerceAtLeast(0)
        
        soundManager.play("damage")
        val messages = listOf("Aïe ! Le pare-choc !", "C'est pas une clé de 12 qu'il me faut là...", "La carrosserie est morte !", "Chef, la voiture a pris cher.")
        
        if (newLives <= 0) {
            // No message is set here because `gameOver` writes its own.
            gameState = gameState.copy(lives = newLives)
            gameOver()
        } else {
            gameState = gameState.copy(lives = newLives, message = messages.random())
        }
    }

    private fun gameOver() {
        gameState = gameState.copy(isGameOver = true, message = "GAME OVER ! La voiture est en pièces.")
        saveHighScore(gameState.score)
    }

    private fun saveHighScore(score: Int) {
        viewModelScope.launch {
            // `edit` reads and writes in one transaction, and the stored value is replaced only by
            // a higher score.
            getDataStore(getApplication()).edit { preferences ->
                val current = preferences[HIGH_SCORE_KEY] ?: 0
                if (score > current) {
                    preferences[HIGH_SCORE_KEY] = score
                }
            }
        }
    }
}
