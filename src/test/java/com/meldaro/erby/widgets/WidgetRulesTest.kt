/*
 * Unit tests of the widgets' parsing and formatting rules, run under Robolectric for Color,
 * SharedPreferences and configuration qualifiers. They cover HomeWidgetData and WidgetThemeData
 * parsing, the choice of theme, expiry of locally stored service data, and the interval and
 * duration texts.
 */
package com.meldaro.erby.widgets

import android.content.Context
import android.graphics.Color
import com.meldaro.erby.widgets.single_event.formatDuration
import com.meldaro.erby.widgets.single_event.formatIntervalForLauncher
import com.meldaro.erby.widgets.single_event.getCurrentTheme
import com.meldaro.erby.widgets.single_event.getLocalServiceData
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Parses Z-suffixed UTC text into the Date values the parsers return.
     */
    private fun utc(text: String) = Date.from(java.time.Instant.parse(text))

    @Test
    fun homeWidgetDataReadsEveryField() {
        // The sample file is read relative to the working directory; !! holds because its text is
        // not blank.
        val data = HomeWidgetData.fromJsonString(File("example/home_widget_data.json").readText())!!
        assertEquals(utc("2026-12-15T08:00:00Z"), data.date)
        assertEquals(listOf("Mia", "#26A69A", null), listOf(data.profiles[0].name, data.profiles[1].color, data.profiles[0].imagePath))
        val breast = data.feedingTypes[0]
        assertEquals(listOf("breast", "p1", "Breast", "Breast", "example/icons/breast.png", "#E91E63", true, "bottle",
            utc("2026-12-15T06:30:00Z")), listOf(breast.id, breast.profileId, breast.name, breast.title, breast.imagePath,
            breast.colorHex, breast.isTimer, breast.selectedTypeId, breast.lastRecordDate))
        assertEquals(utc("2026-12-15T05:00:00Z"), data.recordTypes[0].startDate)
        val service = data.serviceData[0]
        // baseTime 1500000 ms is 25 minutes; absent pause and expiry dates read as null.
        assertEquals(listOf("svc-42", "sleep", "p1", false, false, 1500000L, null, null), listOf(service.id, service.recordTypeId,
            service.profileId, service.isPaused, service.isTimeLimitReached, service.baseTime, service.pausedAt, service.expiresAt))
        assertEquals(listOf("Feeding", true), listOf(data.strings["type_food"], data.widgetArguments.isPremium))
    }

    @Test
    fun homeWidgetDataDefaultsAndErrors() {
        // Blank text gives null rather than an exception.
        assertNull(HomeWidgetData.fromJsonString(" "))
        // Truncated JSON, and a profiles array holding a number instead of an object, both throw
        // JSONException.
        assertThrows(JSONException::class.java) { HomeWidgetData.fromJsonString("{\"profiles\":") }
        assertThrows(JSONException::class.java) { HomeWidgetData.fromJsonString("{\"profiles\":[1]}") }
        val before = System.currentTimeMillis()
        // An unparsable date falls back to the current time, and profiles given as an object
        // rather than an array read as empty.
        val empty = HomeWidgetData.fromJsonString("{\"date\":\"soon\",\"profiles\":{}}")!!
        assert(empty.date.time >= before)
        // Without a widgetArguments object, isPremium is true.
        assertEquals(listOf(emptyList<Any>(), emptyList<Any>(), emptyMap<String, String>(), true),
            listOf(empty.profiles, empty.serviceData, empty.strings, empty.widgetArguments.isPremium))
        // Date text without Z is local time. An empty widgetArguments object gives isPremium
        // false, unlike the absent one above.
        val local = HomeWidgetData.fromJsonString("{\"date\":\"2026-01-02T03:04:05\",\"widgetArguments\":{}}")!!
        assertEquals(Date.from(LocalDateTime.of(2026, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant()), local.date)
        assertEquals(false, local.widgetArguments.isPremium)
    }

    @Test
    fun themeDataNeedsBothVariantsAndEveryColourButButtonBackground() {
        assertNull(WidgetThemeData.fromJsonString(""))
        // buttonBackground may be absent and reads as null; textInt and inactiveTimerTextInt are
        // the parsed text and inactiveTimerText colours.
        val data = WidgetThemeData.fromJsonString(themeData("dark"))!!
        assertEquals(listOf("dark", null, Color.parseColor("#EEEEEE"), Color.parseColor("#888888")),
            listOf(data.themeKey, data.darkTheme.buttonBackground, data.darkTheme.textInt, data.darkTheme.inactiveTimerTextInt))
        assertThrows(JSONException::class.java) {
            // Both theme variants are required: dropping darkTheme throws JSONException.
            WidgetThemeData.fromJson(JSONObject(themeData("dark")).apply { remove("darkTheme") })
        }
        // A too-short error colour makes Color.parseColor throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { WidgetThemeData.fromJsonString(themeData("dark").replace("#FF5555", "#F5")) }
    }

    @Test
    fun currentThemeFollowsKeyAndNightMode() {
        // Without theme data, a default theme with black text is used.
        val default = getCurrentTheme(context, null)
        assertEquals(listOf("default", Color.BLACK, Color.BLACK), listOf(default.key, default.textInt, default.inactiveTimerTextInt))
        assertEquals("dark", getCurrentTheme(context, WidgetThemeData.fromJsonString(themeData("dark"))).key)
        // Any key other than dark or theme_system, here other, selects light.
        assertEquals("light", getCurrentTheme(context, WidgetThemeData.fromJsonString(themeData("other"))).key)
        val system = WidgetThemeData.fromJsonString(themeData("theme_system"))
        assertEquals("light", getCurrentTheme(context, system).key)
        // theme_system follows night mode; after setQualifiers the application is fetched again so
        // that its configuration includes night.
        RuntimeEnvironment.setQualifiers("night")
        assertEquals("dark", getCurrentTheme(RuntimeEnvironment.getApplication(), system).key)
    }

    @Test
    fun localServiceDataLastsUntilItsExpiryAndIsThenRemoved() {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val date = utc("2026-12-15T08:00:00Z")
        // Entries are stored under local_service_data_ followed by the record type id.
        assertNull(getLocalServiceData(prefs, "sleep", date))
        prefs.edit().putString("local_service_data_sleep", "{\"id\":\"l\",\"expiresAt\":\"2026-12-15T08:00:00Z\"}").commit()
        // An entry whose expiresAt equals the date is still valid. One millisecond later it counts
        // as expired, and getLocalServiceData removes it from the preferences.
        assertEquals("l", getLocalServiceData(prefs, "sleep", date)?.id)
        assertNull(getLocalServiceData(prefs, "sleep", Date(date.time + 1)))
        assertNull(prefs.getString("local_service_data_sleep", null))
        // An entry without expiresAt is treated as expired: it gives null and is removed.
        prefs.edit().putString("local_service_data_sleep", "{\"id\":\"l\"}").commit()
        assertNull(getLocalServiceData(prefs, "sleep", date))
        assertNull(prefs.getString("local_service_data_sleep", null))
    }

    @Test
    fun intervalForLauncherPicksItsUnits() {
        val s = mapOf("common_interval_ago" to "ago", "common_minute_short" to "min", "common_hour_short" to "h",
            "common_days_short" to "d", "common_year_short" to "y")
        // Worked cases: 7260 s is 2 h plus 60 s, shown as 2 h 1 min; 90000 s is 1 d plus 3600 s;
        // 366 days exceeds a year and shows as > 1 y. Negative and sub-minute intervals both give
        // < 1 min.
        val cases = listOf(
            -5L to "< 1 min ago", 59L to "< 1 min ago", 61L to "1 min ago", 7200L to "2 h ago", 7260L to "2 h 1 min ago",
            86400L to "1 d ago", 90000L to "1  d 1 h ago", 47 * 3600L to "1  d 23 h ago", 2 * 86400L to "2 d ago",
            366 * 86400L to "> 1 y ago",
        )
        // The formatter's output may contain non-breaking spaces, so they are swapped for plain
        // spaces before comparing.
        assertEquals(cases.map { it.second }, cases.map { formatIntervalForLauncher(it.first, s, true).replace('\u00a0', ' ') })
        // With false as the third argument, the suffix moves to its own line; a fourth false drops
        // it.
        assertEquals("2 h\nago", formatIntervalForLauncher(7200, s, false).replace('\u00a0', ' '))
        assertEquals("2 h 1 min", formatIntervalForLauncher(7260, s, false, false).replace('\u00a0', ' '))
    }

    @Test
    fun durationShowsHoursOnlyWhenThereAreAny() {
        // Hours appear only from 3600 s on, padded to two characters: 3725 s is 1 h 2 min 5 s,
        // shown as " 1:02:05"; 90000 s is 25 h.
        assertEquals(listOf("00:00", "59:59", " 1:02:05", "25:00:00"), listOf(0L, 3599L, 3725L, 90000L).map(::formatDuration))
    }
}
