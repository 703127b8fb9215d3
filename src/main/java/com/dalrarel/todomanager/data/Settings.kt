package com.dalrarel.todomanager.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.ds by preferencesDataStore("todo_prefs")
