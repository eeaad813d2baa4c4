package fr.pelneren.sangliergamebyblocmoteur

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * Plays the game's short sounds, loaded once from res/raw and named as the view model names them.
 */
class SoundManager(context: Context) {
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
        .build()

    private val sounds = mapOf(
        "impact" to R.raw.impact,
        "victory" to R.raw.victory,
        "level_up" to R.raw.level_up,
        "damage" to R.raw.damage
    ).mapValues { soundPool.load(context, it.value, 1) }

    fun play(name: String) {
        sounds[name]?.let { soundPool.play(it, 1f, 1f, 1, 0, 1f) }
    }

    fun release() {
        soundPool.release()
    }
}
