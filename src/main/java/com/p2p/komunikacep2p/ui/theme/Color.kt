/*
 * Fixed ARGB palette that Theme.kt maps into its dark Material color scheme, with the accent green
 * as secondary.
 */
package com.p2p.komunikacep2p.ui.theme

import androidx.compose.ui.graphics.Color

val EmeraldTeal = Color(0xFF00A884)
val EmeraldDarkTeal = Color(0xFF005C4B)
val EmeraldBgDark = Color(0xFF0B141A)
val EmeraldSurfaceDark = Color(0xFF1F2C34)
val EmeraldVariantDark = Color(0xFF2A3942)
val EmeraldTextDark = Color(0xFFE9EDEF)
val EmeraldTextMuted = Color(0xFF8696A0)

val EmeraldAccentGreen = Color(0xFF25D366)
