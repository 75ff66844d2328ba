/*
 * Used as a Compose DisposableEffect result: when the effect ends, it unregisters the ImeObserver
 * from the context's content resolver.
 */
package io.renvirio.companion.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ImeObserverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val imeObserver: ImeObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any failure here, so disposal never throws.
        runCatching {
            context.contentResolver.unregisterContentObserver(imeObserver)
        }
    }
}
