/*
 * Converts a GrumpyBreed into a CatAppearance: the pattern comes from the breed's stripe and mask
 * fields, the accessory from the requested prop style, and the colors are copied across field by
 * field.
 */
package io.renvirio.companion.core

fun GrumpyBreed.toAppearance(propStyle: CatPropStyle = CatPropStyle.AUTO): CatAppearance {
    // Stripes are checked before the mask, so a breed with both is drawn as TABBY.
    val pattern = when {
        hasTabbyStripes -> CatPattern.TABBY
        maskColor != null -> CatPattern.SIAMESE
        else -> CatPattern.SOLID
    }
    val accessory = when (propStyle) {
        CatPropStyle.RED_TIE -> CatAccessory.RED_TIE
        CatPropStyle.ICED_COFFEE -> CatAccessory.ICED_COFFEE
        CatPropStyle.WORK_BADGE -> CatAccessory.WORK_BADGE
        CatPropStyle.MINIMAL -> CatAccessory.NONE
        // AUTO picks a fixed accessory for each breed; this inner when has no else, so any new
        // GrumpyBreed constant must be added here or the code will not compile.
        CatPropStyle.AUTO -> when (this) {
            GrumpyBreed.BLACK_WORKER -> CatAccessory.RED_TIE
            GrumpyBreed.ORANGE_SLACKER -> CatAccessory.ICED_COFFEE
            GrumpyBreed.SIAMESE_GLOOM -> CatAccessory.WORK_BADGE
            GrumpyBreed.WHITE_PARTY_A -> CatAccessory.NONE
        }
    }
    // A breed without a maskColor falls back to furShadowColor for the mask.
    return CatAppearance(
        breedId = name,
        breedName = "",
        pattern = pattern,
        earStyle = CatEarStyle.CLASSIC,
        eyeStyle = CatEyeStyle.GRUMPY,
        bodyColor = furColor,
        stripeColor = furShadowColor,
        maskColor = maskColor ?: furShadowColor,
        earInnerColor = earInnerColor,
        scleraColor = scleraColor,
        irisLeftColor = irisLeftColor,
        irisRightColor = irisRightColor,
        pupilColor = pupilColor,
        pawPadColor = pawPadColor,
        muzzleColor = muzzleColor,
        outlineColor = outlineColor,
        eyeBagColor = eyeBagColor,
        accessory = accessory,
        hasMonocle = hasMonocle,
        isRare = false,
    )
}
