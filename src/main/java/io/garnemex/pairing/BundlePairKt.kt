/*
 * Supplies this device's bound receipt only when pro is unlocked, storage is usable and the
 * installation identity is durable; otherwise it returns null, and the pairing answer then fails.
 */
package io.garnemex.pairing

import android.content.Context
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.InstallationIdentity
import io.renvirio.companion.core.RedemptionManager

fun readDirectReceipt(ctx: Context): String? {
    CatPreferencesRepository.init(ctx)
    val config = CatPreferencesRepository.configFlow.value
    if (!config.isProUnlocked || CatPreferencesRepository.storageUnavailable ||
        !InstallationIdentity.durable) return null
    val deviceShortCode = RedemptionManager.getDeviceShortCode(ctx)
    return RedemptionManager.matchingBoundReceipt(config, deviceShortCode)
}
