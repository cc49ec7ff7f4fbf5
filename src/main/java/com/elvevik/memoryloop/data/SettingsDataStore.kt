package com.elvevik.memoryloop.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 全局唯一的设置 DataStore（同一文件只能有一个实例）。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
