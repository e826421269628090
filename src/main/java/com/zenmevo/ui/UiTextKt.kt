package com.zenmevo.ui

/**
 * Typed null for places that need a UiText? meaning no text.
 */
val NoUiText: UiText? = null
