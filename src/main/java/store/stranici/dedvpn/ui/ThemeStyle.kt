/*
 * Bundles a theme preset with its color scheme and dark-mode flag.
 */
package store.stranici.dedvpn.ui

import androidx.compose.material3.ColorScheme

import store.stranici.dedvpn.ThemePreset

data class ThemeStyle(
    val theme: ThemePreset,
    val colors: ColorScheme,
    val dark: Boolean,
)
