/*
 * Places the feeding widget through a HomeScreen helper under Robolectric and checks the texts,
 * click links, images and background of what gets drawn. Each test shapes the stored JSON with
 * store, often through the feeding and idle helpers. It may also add preferences or set
 * Robolectric's exact-alarm and bitmap shadows, then calls show and inspects the widget by the id
 * that show returns. Expected links are compared as whole strings, so the order of action_type,
 * record_type_id, profile_id and cloud_id is checked too. The cases run from no data and unset
 * profiles to idle, running, paused and time-limited services, and to local service data that
 * overrides the stored service.
 */
package com.meldaro.erby.widgets.feeding

import android.view.View
import com.meldaro.erby.HomeScreen
import com.meldaro.erby.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBitmapFactory

private const val LINK = "waerby://widget?action_type="

@RunWith(RobolectricTestRunner::class)
class FeedingWidgetTest {
    private val home = HomeScreen()

    private fun show(profileId: String? = "p1") = home.show(FeedingWidgetReceiver::class.java, profileId)

    /** The example's service runs for the breast feeding type instead of sleep. */
    private fun feeding(service: JSONObject.() -> Unit = {}) = home.store {
        // put returns the same service object, so the caller's edits run on the first service
        // entry after its type is set to breast.
        it.getJSONArray("serviceData").getJSONObject(0).put("recordTypeId", "breast").service()
    }

    private fun idle() = home.store {
        it.remove("serviceData")
        // Dating the first feeding type's last record 125 minutes back is what the idle view must
        // show as 2 h 5 min ago.
        it.getJSONArray("feedingTypes").getJSONObject(0).put("lastRecordDate", home.ago(125))
    }

    @Test
    fun withoutDataShowsEmptyThemedSurfaceThatOpensTheApp() {
        val id = show()
        assertEquals(emptyList<String>(), home.texts(id))
        assertEquals(0xFFFFFFFF.toInt(), home.background(home.view(id)))
        // Even with p1 configured, the only link leaves action, record type and profile empty
        // while nothing is stored.
        assertEquals(listOf("app ${LINK}&record_type_id=&profile_id="), home.links(id))
    }

    @Test
    fun unsetOrUnknownProfileShowsCustomizeHint() {
        home.store()
        assertEquals(listOf("Press and hold to customize the widget"), home.texts(show(null)))
        // The hint text comes from the stored strings, so overriding common_widget_customize
        // changes it, and an id the data lacks gets the hint just as an unset one does.
        home.store { it.getJSONObject("strings").put("common_widget_customize", "Anpassen") }
        assertEquals(listOf("Anpassen"), home.texts(show("nobody")))
    }

    @Test
    fun profileWithoutFeedingTypesShowsSetUpMessageAndBadge() {
        home.store()
        val id = show("p2")
        assertEquals(listOf("Set up the Launchpad widget on your phone to add records", "L"), home.texts(id))
        assertEquals(listOf("app ${LINK}&record_type_id=&profile_id=p2"), home.links(id))
        // With the first profile dropped, p2 is still known, since the set-up message stays, yet
        // the badge goes, so the badge depends on the other profiles listed.
        home.store { it.getJSONArray("profiles").remove(0) }
        assertEquals(listOf("Set up the Launchpad widget on your phone to add records"), home.texts(show("p2")))
    }

    @Test
    fun idleShowsOneButtonPerTypeMarksLastUsedAndStartsIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        idle()
        val id = show()
        // The time since the last record joins its parts with non-breaking spaces, so the duration
        // cannot wrap partway through.
        assertEquals(listOf("Breast", "Bottle", "M", "Feeding", "2\u00a0h\u00a05\u00a0min\u00a0ago"), home.texts(id))
        // The last-used marker stands in the bottle's box, beside its button.
        val marker = home.images(id, R.drawable.indicate_last).single()
        assertEquals(listOf("Bottle"), home.texts(marker.parent.parent as View))
        assertEquals(listOf(
            "app ${LINK}&record_type_id=&profile_id=p1",
            "background ${LINK}start&record_type_id=breast&profile_id=p1",
            "app ${LINK}start&record_type_id=bottle&profile_id=p1",
        ), home.links(id))
        assertEquals(emptyList<Any>(), home.images(id, R.drawable.ic24_warning))
        // A type whose icon file is gone keeps its button, without the icon (decoding it gives null, as on a device).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        home.store { it.remove("serviceData"); it.getJSONArray("feedingTypes").getJSONObject(0).put("imagePath", "gone.png") }
        assertEquals(listOf("Breast", "Bottle"), home.texts(show()).take(2))
    }

    @Test
    fun withoutExactAlarmPermissionWarnsAndLeadsToTheSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        idle()
        val id = show()
        assertEquals("Mia", home.images(id, R.drawable.ic24_warning).single().contentDescription)
        assertEquals(listOf("app ${LINK}schedule_exact&record_type_id=breast&profile_id=p1"),
            home.links(id).filter { "schedule_exact" in it })
    }

    @Test
    fun runningServiceShowsTimerWithPauseAndStop() {
        feeding()
        val id = show()
        assertEquals(listOf("Breast", "Bottle", "M", "25:00"), home.texts(id))
        // While breast runs, the root link gains the service's cloud_id and both type buttons turn
        // into stop links for breast. Pause and stop then follow, each with the cloud_id.
        assertEquals(listOf(
            "app ${LINK}&record_type_id=breast&profile_id=p1&cloud_id=svc-42",
            "app ${LINK}stop&record_type_id=breast&profile_id=p1",
            "app ${LINK}stop&record_type_id=breast&profile_id=p1",
            "background ${LINK}pause&record_type_id=breast&profile_id=p1&cloud_id=svc-42",
            "app ${LINK}stop&record_type_id=breast&profile_id=p1&cloud_id=svc-42",
        ), home.links(id))
    }

    @Test
    fun pausedServiceShowsPausedTimeAndResumes() {
        feeding { put("isPaused", true).put("pausedAt", home.ago(61)) }
        val id = show()
        assertEquals(listOf("Breast", "Bottle", "M", "25:00", "Is paused", "1\u00a0h\u00a01\u00a0min"), home.texts(id))
        // The fourth link, which is pause while the service runs, becomes resume in the same
        // place.
        assertEquals("background ${LINK}resume&record_type_id=breast&profile_id=p1&cloud_id=svc-42", home.links(id)[3])
    }

    @Test
    fun reachedTimeLimitShowsLimitViewThatOpensTheRecord() {
        feeding { put("isTimeLimitReached", true) }
        val id = show()
        assertEquals(listOf("M", "Breast", "Time limit reached", "Open"), home.texts(id))
        assertEquals(listOf("app ${LINK}edit_record&record_type_id=breast&profile_id=p1&cloud_id=svc-42"), home.links(id))
        idle()
        // With no service, the preference's comma-separated type ids also bring up the limit view;
        // from sleep,bottle the widget picks bottle, one of its own feeding types.
        home.prefs.edit().putString("home_widget_time_limit_reached", "sleep,bottle").commit()
        assertEquals(listOf("M", "Bottle", "Time limit reached", "Open"), home.texts(show()))
    }

    @Test
    fun unexpiredLocalServiceDataOverridesAndDisablesButtons() {
        feeding()
        // The unexpired local copy for bottle wins over the stored breast service, and its
        // baseTime of 60000 ms shows as 01:00.
        val local = "{\"recordTypeId\":\"bottle\",\"profileId\":\"p1\",\"baseTime\":60000,\"expiresAt\":\"2026-12-15T08:00:00Z\"}"
        home.prefs.edit().putString("local_service_data_bottle", local).commit()
        val id = show()
        assertEquals(listOf("Breast", "Bottle", "M", "01:00"), home.texts(id))
        // The root link drops cloud_id, and the four control links become nothing for as long as
        // the copy is shown.
        assertEquals(listOf("app ${LINK}&record_type_id=bottle&profile_id=p1", "nothing", "nothing", "nothing", "nothing"),
            home.links(id))
        // One minute earlier the copy counts as expired: the stored service returns and the
        // preference is deleted. The test therefore needs the clock inside the minute between the
        // two expiresAt values.
        home.prefs.edit().putString("local_service_data_bottle", local.replace("08:00", "07:59")).commit()
        assertEquals(listOf("Breast", "Bottle", "M", "25:00"), home.texts(show()))
        assertNull(home.prefs.getString("local_service_data_bottle", null))
    }
}
