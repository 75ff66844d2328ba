/*
 * Composable helpers turn internal Chinese labels for input method names, keyboard layouts and
 * key-hit diagnostics into localized strings through stringResource, so each must be called from
 * composition; localizedDiagnostic reuses localizedLayout for the layout label.
 */
package io.renvirio.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.renvirio.companion.R
import io.renvirio.companion.core.ImeProfiles
import io.renvirio.companion.core.KeyHitDiagnostic
import io.renvirio.companion.core.KeyboardKeyLocator

@Composable
fun localizedImeName(name: String): String {
    // A known profile matched by display name wins over the fixed-label checks below.
    val profile = ImeProfiles.KNOWN.firstOrNull { it.displayName == name }
    val displayNameRes = profile?.displayNameRes
    if (displayNameRes != null) return stringResource(displayNameRes)
    if (name == "当前系统输入法") return stringResource(R.string.keyboard_system)
    // Example: "第三方输入法 (Foo)" passes Foo as the format argument; substringBeforeLast keeps any
    // inner parentheses.
    if (name.startsWith("第三方输入法 (")) {
        return stringResource(R.string.keyboard_external, name.substringAfter('(').substringBeforeLast(')'))
    }
    return name
}

@Composable
fun localizedLayout(label: String): String =
    when (label) {
        // Any other label, including an empty one, falls back to the pending-layout text.
        KeyboardKeyLocator.EffectiveLayout.QWERTY_26.label -> stringResource(R.string.layout_qwerty)
        KeyboardKeyLocator.EffectiveLayout.T9_9.label -> stringResource(R.string.layout_t9)
        else -> stringResource(R.string.diagnostic_pending_layout)
    }

@Composable
fun localizedDiagnostic(diagnostic: KeyHitDiagnostic): String {
    // Only the tap message takes format arguments; other message resources are shown unchanged.
    if (diagnostic.message != R.string.diagnostic_tap) return stringResource(diagnostic.message)
    // Unrecognized badges pass through untranslated.
    val badge = when (diagnostic.badge) {
        "空格" -> stringResource(R.string.diagnostic_space)
        "按键" -> stringResource(R.string.diagnostic_key)
        else -> diagnostic.badge
    }
    // Argument order must match the placeholders in R.string.diagnostic_tap.
    return stringResource(
        R.string.diagnostic_tap,
        localizedLayout(diagnostic.detectedLayoutLabel),
        badge,
        stringResource(diagnostic.source),
        diagnostic.normXPercent,
        diagnostic.normYPercent,
        diagnostic.strikeCount,
    )
}
