/*
 * Starts the main activity under Robolectric and checks the first screen: the today header, six
 * bottom tabs and the default app name. It then checks that the database was seeded with exactly
 * two groups named 工作 and 个人.
 */
package com.dalrarel.todomanager

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTodayWithSixTabsAndSeedsDefaultGroups() {
        rule.waitFor("今日待办")
        listOf("今日", "全部", "看板", "日历", "统计", "更多").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("TODO-QIU").assertExists()
        // Seeding happens in the background, so the test polls for up to 5 s until exactly two
        // groups exist and only then compares their names.
        rule.waitUntil(5_000) { runBlocking { app.db.dao().groupsRaw() }.size == 2 }
        assertEquals(setOf("工作", "个人"), runBlocking { app.db.dao().groupsRaw() }.map { it.name }.toSet())
    }
}
