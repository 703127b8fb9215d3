package com.dalrarel.todomanager

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits (Room and DataStore answer on their own threads) until [text] is on screen. */
fun MainRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun MainRule.tap(text: String) {
    // Clicking needs the node present, since onNodeWithText fails when nothing matches yet.
    waitFor(text)
    onNodeWithText(text).performClick()
    // Lets the click's recomposition settle before the next step.
    waitForIdle()
}

val app: TodoApp get() = TodoApp.instance
