/*
 * Launches MainActivity through the compose rule and checks what start-up left behind. Two
 * notification channels must exist by id, and the dashboard must show its title and city picker
 * texts. A comparison of semantics bounds then shows the layout runs right to left.
 */
package com.prineren.fajralarm

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startCreatesTheChannelsAndShowsTheDashboardRightToLeft() {
        val app = ApplicationProvider.getApplicationContext<FajrApp>()
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("fajr_ringing"))
        assertNotNull(notifications.getNotificationChannel("fajr_location_update"))
        compose.onNodeWithText("منبّه الفجر").assertExists()
        compose.onNodeWithText("اختيار مدينة").assertExists()
        // Right to left: the section title starts at the right edge, the info icon sits left.
        val title = compose.onNodeWithText("منبّه الفجر").fetchSemanticsNode().boundsInRoot
        val info = compose.onNodeWithContentDescription("مصادر الأصوات").fetchSemanticsNode().boundsInRoot
        // Bounds are in root coordinates, so the icon's right edge lying left of the title's left
        // edge holds only in a right-to-left layout.
        assertEquals(true, info.right < title.left)
    }
}
