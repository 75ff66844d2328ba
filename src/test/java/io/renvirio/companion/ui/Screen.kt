package io.renvirio.companion.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Reads and drives the Compose screen of an activity that Robolectric hosts. */
object Screen {
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    fun nodes(activity: Activity): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        // A dialog has its own window, shown above the activity's.
        val windows = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return windows.mapNotNull { composeRoot(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    /** Each node's tag, description and text, one node a line. */
    fun text(activity: Activity): String = nodes(activity).mapNotNull { node ->
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.TestTag),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        ).joinToString(" | ").ifEmpty { null }
    }.joinToString("\n")

    private fun node(activity: Activity, tagOrText: String) = nodes(activity).first { node ->
        node.config.getOrNull(SemanticsProperties.TestTag) == tagOrText ||
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(tagOrText) == true ||
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tagOrText } == true
    }

    fun click(activity: Activity, tagOrText: String) {
        var node: SemanticsNode? = node(activity, tagOrText)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: Activity, tag: String, text: String) {
        node(activity, tag).config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun slide(activity: Activity, tag: String, value: Float) {
        node(activity, tag).config[SemanticsActions.SetProgress].action!!.invoke(value)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
