package com.zenmevo.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The in-app language. A plain in-memory + SharedPreferences store with no injection,
 * so it can be initialized from anywhere a Context exists.
 */
object LanguageStore {

    private const val PREFS = "lalita_language"
    private const val KEY_LANGUAGE = "language_code"

    private var prefs: SharedPreferences? = null
    private val _language = MutableStateFlow(AppLanguage.ENGLISH)
    val language: StateFlow<String> = _language.asStateFlow()

    /** Loads the persisted language. Call once at startup. */
    fun init(context: Context) {
        // Repeat calls do nothing, so a re-read cannot overwrite a language set later.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A saved choice wins; otherwise the device language if translated, else English.
        _language.value = prefs?.getString(KEY_LANGUAGE, null) ?: AppLanguage.systemDefault()
    }

    /** The stored language, valid to call before [init] (e.g. at application start). */
    fun storedLanguage(context: Context): String =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null) ?: AppLanguage.systemDefault()

    fun setLanguage(code: String) {
        // Unknown codes are ignored, so only codes in ALL are ever persisted.
        if (code !in AppLanguage.ALL) return
        // Before init, prefs is null: the flow still updates but nothing is saved.
        prefs?.edit()?.putString(KEY_LANGUAGE, code)?.apply()
        _language.value = code
    }

    /**
     * A [Context] whose resources resolve in [languageCode], for imperative string lookups.
     * Also makes [languageCode] the process-wide default locale.
     */
    fun wrap(context: Context, languageCode: String = _language.value): Context {
        val locale = Locale(languageCode)
        // Later Locale.getDefault() calls, including systemDefault(), then return this language.
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLocales(LocaleList(locale))
        // The passed context is left unchanged; only the returned one resolves in languageCode.
        return context.createConfigurationContext(configuration)
    }
}
