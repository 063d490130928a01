/*
 * Lists the three theme modes: dark, light and automatic.
 */
package com.zenriro.driver.app.theme

enum class ThemeMode { DARK, LIGHT, AUTO }
