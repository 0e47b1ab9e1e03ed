/*
 * Lists the app's theme choices: follow the system, light, or dark.
 */
package com.music.bitchord.data.settings

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
