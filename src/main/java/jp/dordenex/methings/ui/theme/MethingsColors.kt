/*
 * Shared, fully opaque ARGB colors for a dark terminal-style theme, read directly as object
 * properties.
 */
package jp.dordenex.methings.ui.theme

import androidx.compose.ui.graphics.Color

// CUI Color Palette
object MethingsColors {
    // Core backgrounds
    val Bg = Color(0xFF090B0F)
    val Surface = Color(0xFF11151D)
    val SurfaceAlt = Color(0xFF161B26)
    val TerminalBg = Color(0xFF06080C)

    // Borders
    val Border = Color(0xFF222A38)
    val BorderStrong = Color(0xFF303C50)

    // Accents
    val Cyan = Color(0xFF38BDF8)
    /**
     * Each Dim value is a near-black tint of its accent.
     */
    val CyanDim = Color(0xFF102A3A)
    /**
     * Brightness falls between CyanDim and Cyan.
     */
    val CyanBorder = Color(0xFF1D4D68)
    val Emerald = Color(0xFF34D399)
    val EmeraldDim = Color(0xFF0D2A22)
    val Amber = Color(0xFFFBBF24)
    val AmberDim = Color(0xFF2B210B)
    val Coral = Color(0xFFF87171)
    val CoralDim = Color(0xFF2E1216)

    // Text
    val TextPrimary = Color(0xFFF1F5F9)
    /**
     * Text colors step down in brightness from primary to muted.
     */
    val TextSecondary = Color(0xFF94A3B8)
    val TextMuted = Color(0xFF64748B)

    // The same colours under the lowercase names the screens read (their JVM getters are renamed,
    // as getCyan would otherwise stand for both spellings)
    @get:JvmName("surface") val surface = Surface
    @get:JvmName("surfaceAlt") val surfaceAlt = SurfaceAlt
    @get:JvmName("terminalBg") val terminalBg = TerminalBg
    @get:JvmName("border") val border = Border
    @get:JvmName("borderStrong") val borderStrong = BorderStrong
    @get:JvmName("cyan") val cyan = Cyan
    @get:JvmName("cyanDim") val cyanDim = CyanDim
    @get:JvmName("cyanBorder") val cyanBorder = CyanBorder
    @get:JvmName("emerald") val emerald = Emerald
    @get:JvmName("emeraldDim") val emeraldDim = EmeraldDim
    @get:JvmName("amber") val amber = Amber
    @get:JvmName("amberDim") val amberDim = AmberDim
    @get:JvmName("coral") val coral = Coral
    @get:JvmName("textPrimary") val textPrimary = TextPrimary
    @get:JvmName("textSecondary") val textSecondary = TextSecondary
    @get:JvmName("textMuted") val textMuted = TextMuted
}
