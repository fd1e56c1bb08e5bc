/*
 * The small building blocks the screens share, drawn in the dark terminal style of MethingsColors:
 * a bordered panel that stacks its content, a section label, a status pill and a monospace output
 * box.
 */
package jp.dordenex.methings.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A full-width card on the surface colour whose content is laid out as a column with 10 dp gaps.
 */
@Composable
fun PanelCard(borderColor: Color = MethingsColors.Border, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MethingsColors.Surface,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        color = MethingsColors.TextMuted,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp),
    )
}

/**
 * A small rounded badge: the border takes the accent colour, the fill the background and the text
 * the content colour. Callers name the three either accent/background/content or
 * color/bgColor/textColor; the second set defaults to the first.
 */
@Composable
fun StatusPill(
    text: String,
    accent: Color = Color.Unspecified,
    background: Color = Color.Unspecified,
    content: Color = Color.Unspecified,
    color: Color = accent,
    bgColor: Color = background,
    textColor: Color = content,
) {
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = bgColor,
        border = BorderStroke(1.dp, color.copy(alpha = 0.4f)),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = textColor,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace),
        )
    }
}

@Composable
fun TerminalBox(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MethingsColors.TerminalBg,
        border = BorderStroke(1.dp, MethingsColors.Border),
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            color = MethingsColors.TextPrimary,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
        )
    }
}
