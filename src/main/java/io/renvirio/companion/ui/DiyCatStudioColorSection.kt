/*
 * Shows five color palette rows for the fur, accent, left eye, right eye and paw pad colors of a
 * CustomCatProfile held in a caller-owned MutableState. Each row takes its choices from a list on
 * CustomCatProfile and is given the profile's current value. On selection it writes back a copy
 * with only that one field changed, which recomposes the section.
 */
package io.renvirio.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.renvirio.companion.core.CustomCatProfile

internal class DiyCatStudioColorSection(
    private val profile: MutableState<CustomCatProfile>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each row reads profile.value directly, so composition depends on the state. The
        // remembered lambda is created once, and because profile is a fixed constructor field it
        // stays valid for the life of the composition.
        DiyColorPaletteRow(
            title = "主毛色",
            colors = CustomCatProfile.furColorOptions,
            selected = profile.value.furColor,
            onSelect = remember {
                { it: Int ->
                    profile.value = profile.value.copy(furColor = it)
                }
            },
        )
        Spacer(Modifier.height(10.dp))
        DiyColorPaletteRow(
            title = "花纹/重点色",
            colors = CustomCatProfile.accentColorOptions,
            selected = profile.value.accentFurColor,
            onSelect = remember {
                { it: Int ->
                    profile.value = profile.value.copy(accentFurColor = it)
                }
            },
        )
        Spacer(Modifier.height(10.dp))
        // Both eye rows offer the same eyeColorOptions list but write leftEyeColor and
        // rightEyeColor separately, so the two eyes can be given different colors.
        DiyColorPaletteRow(
            title = "左眼瞳色",
            colors = CustomCatProfile.eyeColorOptions,
            selected = profile.value.leftEyeColor,
            onSelect = remember {
                { it: Int ->
                    profile.value = profile.value.copy(leftEyeColor = it)
                }
            },
        )
        Spacer(Modifier.height(10.dp))
        DiyColorPaletteRow(
            title = "右眼瞳色（支持异瞳）",
            colors = CustomCatProfile.eyeColorOptions,
            selected = profile.value.rightEyeColor,
            onSelect = remember {
                { it: Int ->
                    profile.value = profile.value.copy(rightEyeColor = it)
                }
            },
        )
        Spacer(Modifier.height(10.dp))
        DiyColorPaletteRow(
            title = "山竹肉垫色",
            colors = CustomCatProfile.pawPadColorOptions,
            selected = profile.value.pawPadColor,
            onSelect = remember {
                { it: Int ->
                    profile.value = profile.value.copy(pawPadColor = it)
                }
            },
        )
    }
}
