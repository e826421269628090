package com.zenmevo.ui

import java.util.Locale

/** The languages the application is actually translated into. */
object AppLanguage {
    const val ENGLISH = "en"
    const val SPANISH = "es"
    const val FRENCH = "fr"

    val ALL = listOf(ENGLISH, SPANISH, FRENCH)

    fun systemDefault(): String {
        val system = Locale.getDefault().language
        // Falls back to English when the device language has no translation, e.g. German.
        return if (system in ALL) system else ENGLISH
    }
}
