@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package com.lorneto.launcher

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.util.ReflectionHelpers

// The activity tests read the screens the way a person would, through the Compose semantics trees
// of every window the app has open (the activity's, dialogs, popup menus).

/** The Compose roots of every open window; a window may hold several (the game's screens and overlay). */
internal fun composeWindowRoots(): List<ViewRootForTest> =
    ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().flatMap(::composeRoots)

private fun composeRoots(view: View): List<ViewRootForTest> =
    if (view is ViewRootForTest) listOf(view)
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } }.orEmpty()

/**
 * Robolectric never draws the windows, and Compose measures changed content (a new NavHost page, a
 * screen that a packet opened) from its draw pass: unmeasured nodes are unplaced and left out of the
 * semantics tree. So each step runs measure and layout as the draw pass would.
 */
internal fun layOutComposeWindows() = composeWindowRoots().forEach { it.measureAndLayoutForTest() }

internal fun semanticsNodes(): List<SemanticsNode> = composeWindowRoots().flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }

internal fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

internal fun screenTexts(): List<String> = semanticsNodes().map { it.label() }.filter { it.isNotBlank() }

internal fun SemanticsNode.label(): String = listOfNotNull(
    config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
    config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
    config.getOrNull(SemanticsProperties.TestTag),
).joinToString(" ")

/** Clicks the node, or the nearest of its parents that takes clicks, as a tap on it would. */
internal fun SemanticsNode.click() {
    var node: SemanticsNode? = this
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}
