/*
 * Places the single-event widget, configured with a record type id rather than a profile, through
 * the same HomeScreen helper and checks its texts, links and views. Tests edit the stored JSON or
 * preferences and set Robolectric shadows, then inspect the widget by the id that show returns.
 * The cases cover no data, unknown types or profiles, idle start buttons, exact-alarm warnings,
 * running and time-limited services, and local service data.
 */
package com.meldaro.erby.widgets.single_event

import android.graphics.PorterDuffColorFilter
import com.meldaro.erby.HomeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBitmapFactory

private const val LINK = "waerby://widget?action_type="

@RunWith(RobolectricTestRunner::class)
class SingleEventWidgetTest {
    private val home = HomeScreen()

    private fun show(recordTypeId: String? = "sleep") = home.show(SingleEventWidgetReceiver::class.java, recordTypeId)

    @Test
    fun withoutDataShowsEmptyTappableSurface() {
        val id = show()
        assertEquals(emptyList<String>(), home.texts(id))
        // As in the feeding widget, the configured sleep type does not reach the link while
        // nothing is stored.
        assertEquals(listOf("app ${LINK}&record_type_id=&profile_id="), home.links(id))
    }

    @Test
    fun unknownRecordTypeOrMissingProfileShowsCustomizeHint() {
        home.store()
        assertEquals(listOf("Press and hold to customize the widget"), home.texts(show("nothing")))
        // Dropping the first profile leaves sleep known yet still gives the hint, and the link
        // loses both record type and profile.
        home.store { it.getJSONArray("profiles").remove(0) }
        val id = show()
        assertEquals(listOf("Press and hold to customize the widget"), home.texts(id))
        assertEquals(listOf("app ${LINK}&record_type_id=&profile_id="), home.links(id))
    }

    @Test
    fun idleShowsStartButtonInTypeColourTitleAndTimeSinceStart() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        home.store {
            it.remove("serviceData")
            it.getJSONArray("profiles").remove(1)
            // Removing the second profile keeps the badge out. A start 125 minutes back shows as 2
            // h 5 min with a line break before ago.
            it.getJSONArray("recordTypes").getJSONObject(0).put("startDate", home.ago(125))
        }
        val id = show()
        assertEquals(listOf("Sleep", "2\u00a0h\u00a05\u00a0min\nago"), home.texts(id))
        val button = home.views(id).single { it.contentDescription == "Sleep" } as android.widget.ImageView
        // The tint is read back from the PorterDuffColorFilter that ImageView.setColorFilter(int)
        // installs, which is the call the renderer makes for a tinted image.
        assertEquals(0xFF3F51B5.toInt(), (button.colorFilter as PorterDuffColorFilter).color)
        assertEquals(listOf(
            "app ${LINK}&record_type_id=sleep&profile_id=p1",
            "background ${LINK}start&record_type_id=sleep&profile_id=p1",
        ), home.links(id))
        // With isTimer false, the start link opens the app instead of running in the background.
        home.store { it.remove("serviceData"); it.getJSONArray("recordTypes").getJSONObject(0).put("isTimer", false) }
        assertEquals("app ${LINK}start&record_type_id=sleep&profile_id=p1", home.links(show())[1])
        // A type whose icon file is gone keeps its start button, without the icon (decoding it gives null, as on a device).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        home.store { it.remove("serviceData"); it.getJSONArray("recordTypes").getJSONObject(0).put("imagePath", "gone.png") }
        assertEquals("background ${LINK}start&record_type_id=sleep&profile_id=p1", home.links(show())[1])
    }

    @Test
    fun withoutExactAlarmPermissionWarnsAndLeadsToTheSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        home.store { it.remove("serviceData") }
        val id = show()
        assertEquals(listOf("app ${LINK}schedule_exact&record_type_id=sleep&profile_id=p1"),
            home.links(id).filter { "schedule_exact" in it })
        assertEquals(1, home.views(id).count { it.contentDescription == "Mia" })
    }

    @Test
    fun runningServiceShowsTimerPauseStopTitleAndBadge() {
        home.store()
        val id = show()
        // While sleep runs, the badge comes first and the title follows the timer. The root link
        // carries the cloud_id, and pause runs in the background while stop opens the app.
        assertEquals(listOf("M", "25:00", "Sleep"), home.texts(id))
        assertEquals(listOf(
            "app ${LINK}&record_type_id=sleep&profile_id=p1&cloud_id=svc-42",
            "background ${LINK}pause&record_type_id=sleep&profile_id=p1&cloud_id=svc-42",
            "app ${LINK}stop&record_type_id=sleep&profile_id=p1&cloud_id=svc-42",
        ), home.links(id))
        // Dropping the second profile removes only the badge.
        home.store { it.getJSONArray("profiles").remove(1) }
        assertEquals(listOf("25:00", "Sleep"), home.texts(show()))
    }

    @Test
    fun reachedTimeLimitShowsLimitViewThatOpensTheRecord() {
        home.store { it.remove("serviceData") }
        // With no service, sleep in the comma-separated list brings up the limit view, and its
        // edit_record link has no cloud_id to carry.
        home.prefs.edit().putString("home_widget_time_limit_reached", "bottle,sleep").commit()
        val id = show()
        assertEquals(listOf("M", "Sleep", "Time limit reached", "Open"), home.texts(id))
        assertEquals(listOf("app ${LINK}edit_record&record_type_id=sleep&profile_id=p1"), home.links(id))
    }

    @Test
    fun unexpiredLocalServiceDataOverridesAndDisablesButtons() {
        home.store()
        // This local copy has no profileId yet still applies. Its baseTime of 3725000 ms is 1 h 2
        // min 5 s, shown as 1:02:05, and isPaused adds Is paused.
        val local = "{\"recordTypeId\":\"sleep\",\"isPaused\":true,\"baseTime\":3725000,\"expiresAt\":\"2026-12-15T08:00:00Z\"}"
        home.prefs.edit().putString("local_service_data_sleep", local).commit()
        val id = show()
        assertEquals(listOf("M", "1:02:05", "Is paused", "Sleep"), home.texts(id).map { it.trim() })
        // The pause and stop links become nothing, and the root link loses cloud_id.
        assertEquals(listOf("app ${LINK}&record_type_id=sleep&profile_id=p1", "nothing", "nothing"), home.links(id))
        // One second earlier the copy counts as expired, so the test needs the clock within that
        // last second. The stored service shows again and the preference is removed.
        home.prefs.edit().putString("local_service_data_sleep", local.replace("08:00:00", "07:59:59")).commit()
        assertEquals(listOf("M", "25:00", "Sleep"), home.texts(show()))
        assertNull(home.prefs.getString("local_service_data_sleep", null))
    }
}
