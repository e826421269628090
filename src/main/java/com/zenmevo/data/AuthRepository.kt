package com.zenmevo.data

import android.util.Patterns
import com.zenmevo.R
import com.zenmevo.ui.UiText

/**
 * Only the first failing rule is reported; null means every rule passed.
 */
fun validatePassword(password: String): UiText? = when {
    password.length < 8 -> UiText.Res(R.string.auth_password_must_be_at_least_8_characters)
    !password.any { it.isLowerCase() } -> UiText.Res(R.string.auth_password_must_contain_at_least_one_lowercase)
    !password.any { it.isUpperCase() } -> UiText.Res(R.string.auth_password_must_contain_at_least_one_uppercase)
    !password.any { it.isDigit() } -> UiText.Res(R.string.auth_password_must_contain_at_least_one_number)
    else -> null
}

fun isValidEmail(email: String): Boolean =
    Patterns.EMAIL_ADDRESS.matcher(email).matches()

fun normalizePhoneNumber(raw: String): String =
    raw.filter { it.isDigit() || it == '+' }

fun isValidPhoneNumber(raw: String): Boolean {
    val normalized = normalizePhoneNumber(raw)
    // Length counts the '+', so 8 to 15 digits; "+1 (555) 123-4567" becomes "+15551234567", 12
    // characters.
    return normalized.startsWith("+") && normalized.length in 9..16 &&
        normalized.drop(1).all { it.isDigit() }
}
