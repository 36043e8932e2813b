package com.elretor.admin

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/**
 * What a Compose screen under [view] shows, as accessibility services see it: one node each. Lays it
 * out first, as the frame that Robolectric doesn't draw would.
 */
fun nodes(view: View): List<SemanticsNode> = when (view) {
    is RootForTest -> view.run { measureAndLayoutForTest(); semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
    else -> emptyList()
}

val SemanticsNode.texts: List<String>
    get() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

fun View.node(text: String) = nodes(this).first { text in it.texts }

fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!.invoke()

fun SemanticsNode.type(text: String) = config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
