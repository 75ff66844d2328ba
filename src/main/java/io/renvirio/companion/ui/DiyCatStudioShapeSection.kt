/*
 * Lets the user pick the cat's fur pattern, ear style and eye style from three chip rows, each
 * listing every entry of its enum by display name. A selection flows back by replacing the whole
 * CustomCatProfile held in the shared MutableState, which recomposes the rows with the new current
 * values.
 */
package io.renvirio.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renvirio.companion.core.CatEarStyle
import io.renvirio.companion.core.CatEyeStyle
import io.renvirio.companion.core.CatPattern
import io.renvirio.companion.core.CustomCatProfile

/**
 * The caller owns the state; this class only reads its value and replaces it through copy.
 */
internal class DiyCatStudioShapeSection(
    private val profile: MutableState<CustomCatProfile>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading the state during composition subscribes this section to it, so any replacement
        // of the profile recomposes all three rows from this one snapshot.
        val currentProfile = profile.value

        Text("毛色花纹", color = Color(0xFF6B7280), fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // The click handler reads profile.value at click time rather than currentProfile, so it
        // copies from the latest profile and does not undo a change made since this composition;
        // remember keeps one lambda instance across recompositions.
        DiyChipRow(
            list = CatPattern.entries.map { it to it.displayName },
            selected = currentProfile.pattern,
            onSelect = remember {
                { it: CatPattern ->
                    profile.value = profile.value.copy(pattern = it)
                }
            },
        )

        Spacer(Modifier.height(10.dp))
        Text("耳朵形态", color = Color(0xFF6B7280), fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        DiyChipRow(
            list = CatEarStyle.entries.map { it to it.displayName },
            selected = currentProfile.earStyle,
            onSelect = remember {
                { it: CatEarStyle ->
                    profile.value = profile.value.copy(earStyle = it)
                }
            },
        )

        Spacer(Modifier.height(10.dp))
        Text("眼神风格", color = Color(0xFF6B7280), fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        DiyChipRow(
            list = CatEyeStyle.entries.map { it to it.displayName },
            selected = currentProfile.eyeStyle,
            onSelect = remember {
                { it: CatEyeStyle ->
                    profile.value = profile.value.copy(eyeStyle = it)
                }
            },
        )
    }
}
