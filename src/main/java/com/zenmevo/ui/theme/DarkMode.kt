/*
 * Three choices for rendering; SYSTEM follows the device's dark setting.
 */
package com.zenmevo.ui.theme

enum class DarkMode {
    SYSTEM,
    LIGHT,
    DARK,
}
