/*
 * Pairs one guide step's title with its drawable resource id.
 */
package io.renvirio.companion.ui

import androidx.annotation.DrawableRes

data class ImeGuideStep(val title: String, @DrawableRes val drawableRes: Int)
