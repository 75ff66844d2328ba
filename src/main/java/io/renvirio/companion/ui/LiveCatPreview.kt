package io.renvirio.companion.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.KeyImpulseKind
import io.renvirio.companion.render.GrumpyCatStageView

/** The live cat on a stage of its own; [onView] receives the stage once it exists. */
@Composable
fun LiveCatPreviewBox(config: CatCompanionConfig, onView: (GrumpyCatStageView) -> Unit) {
    AndroidView(
        factory = { context -> GrumpyCatStageView(context).also(onView) },
        modifier = Modifier.fillMaxWidth().height(220.dp),
        update = { stage -> stage.config = config },
    )
}

/** Strikes one key on the preview stage, towards its left or right half. */
fun firePreviewKey(view: GrumpyCatStageView?, leftHalf: Boolean) {
    view ?: return
    val imeH = view.imeHeightPx.takeIf { it > 40f } ?: (view.height * 0.55f)
    val imeTop = view.height - imeH
    view.strikeKey(KeyImpulseKind.NORMAL_KEY, imeTop, imeH, view.width * if (leftHalf) 0.28f else 0.72f, imeTop + imeH * 0.4f)
}
