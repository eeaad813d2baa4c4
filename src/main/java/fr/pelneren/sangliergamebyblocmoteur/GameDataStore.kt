package fr.pelneren.sangliergamebyblocmoteur

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Named apart from getDataStore: both would compile to getDataStore(Context) on the JVM.
private val Context.gameDataStore: DataStore<Preferences> by preferencesDataStore(name = "game_prefs")

/** The game's one Preferences DataStore, where the best score is kept. */
fun getDataStore(context: Context): DataStore<Preferences> = context.gameDataStore
