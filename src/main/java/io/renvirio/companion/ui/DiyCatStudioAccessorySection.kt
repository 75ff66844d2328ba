/*
 * Offers every CatAccessory entry as a chip row and stores the chosen one in the shared profile by
 * copying it with the new accessory.
 */
package io.renvirio.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.renvirio.companion.core.CatAccessory
import io.renvirio.companion.core.CustomCatProfile

internal class DiyCatStudioAccessorySection(
    private val profile: MutableState<CustomCatProfile>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Selecting a chip replaces the whole profile value, which recomposes wherever the state
        // is read.
        DiyChipRow(
            list = CatAccessory.entries.map { it to it.displayName },
            selected = profile.value.accessory,
            onSelect = remember {
                { it: CatAccessory ->
                    profile.value = profile.value.copy(accessory = it)
                }
            },
        )
    }
}
