package io.renvirio.companion.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import io.renvirio.companion.core.CatAccessory
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatEarStyle
import io.renvirio.companion.core.CustomCatProfile
import io.renvirio.companion.core.GrumpyBreed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GrumpyCatCanvasRendererTest {
    private fun render(config: CatCompanionConfig): IntArray {
        val view = GrumpyCatStageView(RuntimeEnvironment.getApplication())
        view.config = config
        view.imeTopInViewPx = 300f
        view.imeHeightPx = 600f
        view.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY))
        view.layout(0, 0, W, H)
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(W * H).also { bitmap.getPixels(it, 0, W, 0, 0, W, H) }
    }

    @Test
    fun theAppliedCustomCatIsDrawnInItsOwnFurAndEachBreedInItsOwn() {
        val tuxedo = CustomCatProfile.starterPresets[4].copy(
            earStyle = CatEarStyle.MAINE_TUFTS, furColor = 0xFF24272F.toInt(), accessory = CatAccessory.CROWN,
        )
        val breed = render(CatCompanionConfig(breed = GrumpyBreed.BLACK_WORKER))
        val custom = render(CatCompanionConfig(breed = GrumpyBreed.BLACK_WORKER, useCustomCat = true, customCatProfile = tuxedo))
        assertTrue(breed.indices.count { breed[it] != custom[it] } > 1000)
        assertTrue(custom.count { it == tuxedo.furColor } > 100)
        assertEquals(0, breed.count { it == tuxedo.furColor })
        GrumpyBreed.values().forEach { each ->
            assertTrue(each.name, render(CatCompanionConfig(breed = each)).count { it == each.furColor } > 100)
        }
    }

    private companion object {
        const val W = 1080
        const val H = 900
    }
}
