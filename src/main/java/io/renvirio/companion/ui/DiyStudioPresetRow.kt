/*
 * Shows a horizontally scrolling row of chips, one for each starter preset, and writes the tapped
 * preset into the shared profile state. No selection is stored here. On every recomposition, each
 * chip compares the current profile with its own preset and styles itself to match. The same state
 * object can also be changed elsewhere, for example by the name field, and the chips follow it.
 */
package io.renvirio.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.renvirio.companion.core.CustomCatProfile

/**
 * The ColumnScope receiver only limits where this can be called; the body never uses the scope.
 */
@Composable
internal fun ColumnScope.DiyStudioPresetRow(
    profileState: MutableState<CustomCatProfile>,
) {
    // Reading the state during composition makes the row recompose whenever the profile changes,
    // and every chip compares against this one snapshot.
    val selectedProfileValue = profileState.value
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip counts as selected only when both the name and the pattern match its preset.
        // After the user renames a profile, no chip is highlighted. If two presets shared a name
        // and a pattern, both would highlight.
        CustomCatProfile.starterPresets.forEach { preset ->
            val isSelected = selectedProfileValue.customName == preset.customName &&
                selectedProfileValue.pattern == preset.pattern
            // Clip comes before background so the fill takes the rounded shape, and clickable
            // comes before padding so the padded area is tappable too. A tap replaces the whole
            // profile with the preset, which drops any name edits.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        color = if (isSelected) Color(0xFFEFF6FF) else Color(0xFFF8FAFC),
                    )
                    .border(
                        width = 1.dp,
                        color = if (isSelected) Color(0xFF2563EB) else Color(0xFFE2E8F0),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .semantics { contentDescription = "diy_preset_${preset.customName}" }
                    .clickable { profileState.value = preset }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label colour follows the selection so the chip's border and text change
                // together.
                Text(
                    text = preset.customName,
                    color = if (isSelected) Color(0xFF2563EB) else Color(0xFF1E293B),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
