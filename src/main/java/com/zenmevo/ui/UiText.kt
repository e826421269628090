package com.zenmevo.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Text the ViewModel owns, carried either as a resource plus its arguments or as plain
 * text, so the screen resolves it in the current language.
 */
sealed interface UiText {

    /**
     * Args are passed as format arguments, so their order must match the resource's placeholders.
     */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText {
        constructor(id: Int, vararg args: Any) : this(id, args.toList())
    }

    /** Already final text, shown as is. */
    data class Plain(val text: String) : UiText

    /**
     * Use from non-composable code with a wrapped context to get the chosen language.
     */
    fun asString(context: Context): String = when (this) {
        is Res -> if (args.isEmpty()) context.getString(id) else context.getString(id, *args.toTypedArray())
        is Plain -> text
    }

    /**
     * Resolves against the composition's resources rather than a passed context.
     */
    @Composable
    fun asString(): String = when (this) {
        is Res -> if (args.isEmpty()) stringResource(id) else stringResource(id, *args.toTypedArray())
        is Plain -> text
    }
}

/**
 * Typed null for places that need a UiText? meaning no text.
 */
val NoUiText: UiText? = null
