package fr.pelneren.sangliergamebyblocmoteur

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private var lastSanglierId = 0L

/**
 * A boar on the road, in world units (1000 x 1500). Position, health and the hit flash are
 * Compose state, so the Canvas redraws when the game loop or a tap changes them.
 */
class Sanglier(
    x: Float,
    y: Float,
    val targetX: Float,
    val speed: Float,
    health: Int,
    val maxHealth: Int,
    val isBoss: Boolean,
    val id: Long = ++lastSanglierId
) {
    var x by mutableFloatStateOf(x)
    var y by mutableFloatStateOf(y)
    var health by mutableIntStateOf(health)
    var isHit by mutableStateOf(false)
}
