/*
 * Integration tests of the two widgets through HomeScreen. They cover themed rendering from stored
 * theme data, and the per-minute tick alarm that redraws every widget of a receiver and is
 * cancelled when the receiver is disabled. They also check where taps lead. THEME and themeData
 * build the theme JSON that WidgetRulesTest also uses.
 */
package com.meldaro.erby.widgets

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.meldaro.erby.HomeScreen
import com.meldaro.erby.MainActivity
import com.meldaro.erby.R
import com.meldaro.erby.widgets.feeding.FeedingWidgetReceiver
import com.meldaro.erby.widgets.single_event.SingleEventWidgetReceiver
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * K, BG and TX are placeholders; replace swaps every occurrence, so none of them may appear
 * anywhere else in the template.
 */
const val THEME = """{"key":"K","background":"BG","eventButtonBackground":"#202020","buttonIcon":"#FFFFFF",
    "eventTimerIcon":"#FFFFFF","text":"TX","inactiveTimerText":"#888888","error":"#FF5555"}"""

/**
 * Builds light and dark variants from THEME, each with its own key, background and text colour,
 * under the given themeKey.
 */
fun themeData(key: String) = """{"themeKey":"$key","lightTheme":${THEME.replace("K", "light").replace("BG", "#FAFAFA").replace("TX", "#111111")},
    "darkTheme":${THEME.replace("K", "dark").replace("BG", "#121212").replace("TX", "#EEEEEE")}}"""

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val home = HomeScreen()
    /**
     * Shadow of the AlarmManager the receivers schedule through.
     */
    private val alarms = shadowOf(home.context.getSystemService(AlarmManager::class.java))

    /**
     * single throws unless exactly one scheduled alarm targets the receiver, so several widgets of
     * one kind must share one alarm.
     */
    private fun tickAlarm(receiver: Class<*>) =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    @Test
    fun themeFromStoredThemeDataColoursTheWidget() {
        home.store()
        home.prefs.edit().putString("home_widget_theme_data", themeData("dark")).commit()
        val id = home.show(SingleEventWidgetReceiver::class.java, "sleep")
        // 0xFF121212 is the dark variant's #121212 background as an opaque ARGB int.
        assertEquals(0xFF121212.toInt(), home.background(home.view(id)))
        // 25:00 is the sample service's 1500000 ms baseTime as mm:ss.
        val timer = home.views(id).single { it is TextView && it.text == "25:00" } as TextView
        assertEquals(0xFFEEEEEE.toInt(), timer.currentTextColor)
    }

    @Test
    fun ticksAtTheNextMinuteAndRedrawEveryWidgetOfTheirKind() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        home.store()
        fun nextMinute() = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.MINUTE, 1) }
        // Read before the updates; checking against a second read afterwards allows the minute to
        // roll over during the test.
        val before = nextMinute().timeInMillis
        val feeding = listOf(home.place(FeedingWidgetReceiver::class.java, "p1"), home.place(FeedingWidgetReceiver::class.java, "p1"))
        val single = home.place(SingleEventWidgetReceiver::class.java, "sleep")
        home.update(FeedingWidgetReceiver::class.java, *feeding.toIntArray())
        home.update(SingleEventWidgetReceiver::class.java, single)
        val alarm = tickAlarm(FeedingWidgetReceiver::class.java)
        // RTC with an exact window while exact alarms are allowed.
        assertEquals(listOf(AlarmManager.RTC, ShadowAlarmManager.WINDOW_EXACT), listOf(alarm.type, alarm.windowLengthMs))
        assert(alarm.triggerAtMs in before..nextMinute().timeInMillis) { "${alarm.triggerAtMs} is not the next minute" }
        // The new names are stored without an update broadcast, so only a redraw shows them.
        home.store {
            it.getJSONArray("feedingTypes").getJSONObject(1).put("name", "Formula")
            it.getJSONArray("recordTypes").getJSONObject(0).put("title", "Nap")
        }
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Firing the feeding alarm redraws both feeding widgets with Formula. The single-event
        // widget keeps the old Sleep title until it is updated explicitly below.
        alarms.fireAlarm(alarm)
        home.settle()
        feeding.forEach { assertEquals(listOf("Breast", "Formula"), home.texts(it).take(2)) }
        assertEquals(listOf("M", "25:00", "Sleep"), home.texts(single))
        // Re-armed, inexact now that exact alarms are not allowed.
        assert(tickAlarm(FeedingWidgetReceiver::class.java).windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
        home.update(SingleEventWidgetReceiver::class.java, single)
        assertEquals(listOf("M", "25:00", "Nap"), home.texts(single))
        // Disabling the feeding receiver removes its alarm and leaves only the single-event one.
        home.broadcast(FeedingWidgetReceiver::class.java, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(listOf(SingleEventWidgetReceiver::class.java.name),
            alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.component?.className })
    }

    @Test
    fun tapsOpenTheAppOrReachTheBackgroundHandler() {
        home.store { it.remove("serviceData") }
        val id = home.show(FeedingWidgetReceiver::class.java, "p1")
        // The content descriptions sit on inner views, and their parents carry the click
        // listeners; the destructuring takes them in drawing order, Breast first.
        val (breast, bottle) = home.views(id).filter { it.contentDescription == "Breast" || it.contentDescription == "Bottle" }
            .map { it.parent as android.view.View }
        // Bottle opens the app with the plugin's LAUNCH action, the deep link and the profile id
        // as an extra.
        val launch = home.tap(bottle)!!
        assertEquals(listOf(MainActivity::class.java.name, "es.antonborri.home_widget.action.LAUNCH", "p1"),
            listOf(launch.component?.className, launch.action, launch.getStringExtra("profile_cloud_id")))
        assertEquals("waerby://widget?action_type=start&record_type_id=bottle&profile_id=p1", launch.dataString)
        // Breast, a timer type in the sample data, goes to the plugin's background receiver
        // instead, and no activity starts.
        val background = home.tap(breast)!!
        assertEquals("es.antonborri.home_widget.HomeWidgetBackgroundReceiver", background.component?.className)
        assertEquals("waerby://widget?action_type=start&record_type_id=breast&profile_id=p1", background.dataString)
        assertNull(home.app.nextStartedActivity)
    }
}
