/*
 * A small light palette and the Compose pieces drawn from it. CleanLightScheme hands some of the
 * colors to Material 3, while the divider, buttons, chip and badge use the constants directly, so
 * a color changed here reaches both paths.
 */
package io.renvirio.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box

/**
 * Each color is a 32-bit ARGB value whose top byte 0xFF makes it fully opaque.
 */
val InkPrimary = Color(0xFF1F2937)
val InkSecondary = Color(0xFF6B7280)
val BrandAmber = Color(0xFFD97706)
val CardBorder = Color(0xFFE5E7EB)
val DividerHairline = Color(0xFFEDEEF2)
val StatusGreen = Color(0xFF15803D)
val ProGoldBg = Color(0xFFFFF7E0)
val ProGoldBorder = Color(0xFFF2C94C)
val ProGoldInk = Color(0xFF92400E)

/**
 * Only these six roles are set; every other role keeps the lightColorScheme default.
 */
val CleanLightScheme = lightColorScheme(
    primary = BrandAmber,
    onPrimary = Color.White,
    background = Color(0xFFF7F7FA),
    surface = Color.White,
    onSurface = InkPrimary,
    outline = CardBorder,
)

@Composable
fun CardDivider() {
    HorizontalDivider(thickness = 0.8.dp, color = CardBorder)
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Modifiers apply from the outside in: the amber rounded background and the click area cover
    // the whole box, and the padding after them only insets the label.
    Box(
        modifier = modifier
            .background(BrandAmber, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun SubtleChipBtn(text: String, modifier: Modifier = Modifier, tag: String, onClick: () -> Unit) {
    // The tag becomes the chip's content description, so the chip can be found by that tag rather
    // than by its visible text; background and border share the 16 dp shape, so the outline
    // follows the fill.
    Box(
        modifier = modifier
            .semantics { contentDescription = tag }
            .background(Color(0xFFF3F4F6), RoundedCornerShape(16.dp))
            .border(0.8.dp, CardBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = InkPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun FreeTierBadge(text: String) {
    // The background comes before the padding, so the tint spans the padding around the text as
    // well.
    Text(
        text,
        color = StatusGreen,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(Color(0xFFE7F6EC), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
