package fr.pelneren.sangliergamebyblocmoteur

/**
 * Représente l'état global du jeu.
 */
data class GameState(
    val score: Int = 0,
    val level: Int = 1,
    val lives: Int = 3,
    val boarsRepelled: Int = 0,
    val isGameOver: Boolean = false,
    val message: String = "Voiture prête !"
)
