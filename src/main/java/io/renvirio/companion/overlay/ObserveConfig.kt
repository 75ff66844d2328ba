/*
 * Forwards each emitted config to the overlay controller, then reports running state with that
 * config's effective layout label.
 */
package io.renvirio.companion.overlay

import io.renvirio.companion.core.CatPreferencesRepository
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CatCompanionAccessibilityService.observeConfig(controller: OverlayController) {
    // collectLatest cancels an older config's handling if a newer one arrives.
    CatPreferencesRepository.configFlow.collectLatest { config ->
        controller.updateConfig(config)
        // The second and third arguments keep their defaults.
        CatPreferencesRepository.reportRuntimeState(
            true,
            layoutLabel = currentEffectiveLayout(config).label,
        )
    }
}
