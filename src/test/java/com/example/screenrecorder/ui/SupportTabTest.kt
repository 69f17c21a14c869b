/*
 * Launches MainActivity, moves to the Support tab by its content description, and checks what each
 * support action starts. The coffee link opens the shared link and refuses a second tap inside its
 * cooldown. The letter row sends a mailto intent, and share opens a chooser around a SEND intent.
 * The update row opens its dialog. A long visit from the coffee link credits a cup, and a fresh
 * launch reads that count back. Each launch moves the clock a day further than the last, because
 * the cooldown state outlives each test.
 */
package com.example.screenrecorder.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.R
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.update.AppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J6: the Support tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SupportTabTest {
    @get:Rule
    val ui = createEmptyComposeRule()

    private companion object {
        // Shared by every test instance of the class, since JUnit makes a new instance per test,
        // so each launch advances further than any before it.
        var days = 0L
    }

    @Before
    fun noUpdateServer() {
        // Keeps the update check on localhost port 1 rather than a remote server.
        AppUpdateManager.updateJsonUrl = "https://localhost:1/version.json"
    }

    private fun openSupportTab() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // The coffee cooldown lives in a process-wide object while the clock restarts with each
        // test: move the clock past where the earlier tests of this class left it.
        ShadowSystemClock.advanceBy(Duration.ofDays(++days))
        // The tab is reached through its content description, read from the launched activity's
        // resources.
        ui.onNodeWithContentDescription(it.get().getString(R.string.tab_support)).performClick()
    }

    @Test
    fun supportActionsSendTheirIntents() {
        val activity = openSupportTab().get()
        val started = shadowOf(activity.application)
        ui.onNodeWithText("Buy me a coffee").performScrollTo().performClick()
        // The coffee row opens the same link constant the replay unlock uses.
        assertEquals(MonetagSessionManager.SMARTLINK_GOLDEN_URL, started.nextStartedActivity.dataString)
        // A second tap within the 8 s cooldown opens nothing and says how long to wait.
        ui.onNodeWithText("Buy me a coffee").performClick()
        // Null means the second tap started no activity at all.
        assertNull(started.nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait"))

        ui.onNodeWithText("Letter to Devs").performScrollTo().performClick()
        val mail = started.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The feedback row uses SENDTO with a mailto data URI, which only mail apps handle.
        assertEquals("mailto:feedback@recorder-app.example", mail.dataString)

        // The share text appears more than once in the tab, so the first match is used.
        ui.onAllNodesWithText(activity.getString(R.string.support_share_app)).onFirst().performScrollTo().performClick()
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real SEND intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        // The support card's rows open the tab's dialogs.
        ui.onNodeWithText(activity.getString(R.string.support_item_update_title)).performScrollTo().performClick()
        // The update dialog is identified by a line of its release notes.
        ui.onNodeWithText("Zoom Mode Rendering Fix").assertExists()
    }

    @Test
    fun aLongVisitCreditsACupThatPersists() {
        val controller = openSupportTab()
        // A visit an earlier test left open may already have been credited at launch.
        val cups = MonetagSessionManager.coffeeCount.value + 1
        // The expected count is read before the visit, so the test holds whatever count earlier
        // tests left.
        ui.onNodeWithText("Buy me a coffee").performScrollTo().performClick()
        controller.pause()
        // Four seconds away from the app is enough to count as a long visit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        controller.resume()
        // The tab shows the count as x followed by the number, and the toast names the same
        // number.
        ui.onNodeWithText("x$cups").assertExists()
        assertEquals(controller.get().getString(R.string.monetag_coffee_success_toast, cups), ShadowToast.getTextOfLatestToast())

        // A new launch reads the count back.
        controller.pause().stop().destroy()
        // A fresh activity, also advanced a further day, must read the credited count and show it
        // again.
        openSupportTab()
        ui.onNodeWithText("x$cups").assertExists()
    }
}
