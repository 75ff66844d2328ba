/*
 * Edits the profile's custom name through the same shared state that the preset row reads,
 * changing only the name and keeping the other fields.
 */
package io.renvirio.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import io.renvirio.companion.core.CustomCatProfile

@Composable
internal fun ColumnScope.DiyStudioNameField(
    profileState: MutableState<CustomCatProfile>,
) {
    // The field is controlled, so input that is rejected never shows, because the displayed text
    // always comes from the state.
    val selectedProfileValue = profileState.value
    OutlinedTextField(
        value = selectedProfileValue.customName,
        onValueChange = { newName ->
            // Names longer than 10 characters are ignored
            if (newName.length <= 10) {
                // A paste that would go past the limit is dropped whole rather than cut down. The
                // copy keeps the pattern, so a renamed preset stops matching its chip in the
                // preset row.
                profileState.value = profileState.value.copy(customName = newName)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "diy_input_name" },
        placeholder = {
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}
