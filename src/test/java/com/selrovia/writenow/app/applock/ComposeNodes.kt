/* The app-lock tests' way into a Compose screen: the clickable semantics nodes and the texts of an activity's composition. */
package com.selrovia.writenow.app.applock

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

internal fun clickableNodes(activity: Activity): List<SemanticsNode> {
    val root = findRoot(activity.window.decorView) ?: error("no composition")
    return nodes(root.semanticsOwner.rootSemanticsNode).filter { it.config.contains(SemanticsActions.OnClick) }
}

internal fun texts(activity: Activity): List<String> {
    val root = findRoot(activity.window.decorView) ?: error("no composition")
    return nodes(root.semanticsOwner.rootSemanticsNode).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
}

internal fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!.invoke()
}

private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

private fun findRoot(view: View): RootForTest? = when {
    view is RootForTest -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
    else -> null
}
