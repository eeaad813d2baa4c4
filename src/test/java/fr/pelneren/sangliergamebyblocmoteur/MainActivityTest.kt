package fr.pelneren.sangliergamebyblocmoteur

import android.content.Intent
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

/** The game's jobs played through MainActivity, as a player would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    @Before fun clearBestScore() = runBlocking<Unit> { getDataStore(rule.activity).edit { it.clear() } }

    @Test fun startShowsMenu() {
        rule.onNodeWithText("LANCER LE JEU").assertExists()
        rule.onNodeWithText("FAIRE UN DON").assertExists()
        waitForText("MEILLEUR SCORE : 0")
    }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun bestScore() = runBlocking { getDataStore(rule.activity).data.first()[intPreferencesKey("high_score")] }
}
