/*
 * Checks UserProfileData's session bookkeeping, purchase and ad-revenue totals, its two exports
 * and JSON persistence. Each test builds a profile from a JSON object of numeric fields and drives
 * it through resumeOrStartSession, pauseSession or endSession. Clock-dependent results are bounded
 * between a known minimum and that minimum plus the time elapsed since now was read.
 */
package com.galdelia.android.userprofile

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Locale
import java.util.TimeZone

/**
 * Field names of the profile's JSON; the exported maps use the same names.
 */
private const val START = "current_session_start_time"
private const val BG = "last_background_time"
private const val PAUSED = "current_session_paused_time"
private const val COUNT = "session_count"
private const val TOTAL = "total_session_time"
private const val LAST_LEN = "last_session_length"
private const val FIRST = "first_session_date"
private const val LAST = "last_session_date"
private const val AVG = "average_session_length"
private const val IAP_N = "iap_transaction_count"
private const val ADS = "total_ilrd_revenue_usd"

class UserProfileDataTest {
    private val locale = Locale.getDefault(); private val zone = TimeZone.getDefault()
    /**
     * Read once per test instance, before the test body runs, so it is the lower bound for every
     * clock-dependent value.
     */
    private val now = System.currentTimeMillis()

    // Turkish casing and a non-UTC zone must not leak into currency keys or dates.
    @Before fun hostile() { Locale.setDefault(Locale("tr")); TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")) }
    @After fun restore() { Locale.setDefault(locale); TimeZone.setDefault(zone) }

    /**
     * Builds JSON from numeric pairs: profile(COUNT to 2) parses {"session_count":2}.
     */
    private fun profile(vararg f: Pair<String, Long>) =
        UserProfileData.fromJson(f.joinToString(",", "{", "}") { "\"${it.first}\":${it.second}" })

    // v is evaluated before the bounds, so a clock read in hi comes after it.
    private fun assertBetween(v: Long?, lo: Long, hi: Long) = assertTrue("$v", v != null && v in lo..hi)

    // Backgrounded (frozen) 3 s session, one IAP, one ad revenue.
    private fun richProfile() = profile(COUNT to 2, TOTAL to 1_000, LAST_LEN to 7, FIRST to 0, LAST to 90_061_000,
        START to now - 11_000, BG to now - 7_000, PAUSED to 1_000).apply {
        // With the start 11 s ago, the background 7 s ago and 1 s paused, the frozen session is 11
        // − 7 − 1 = 3 s. LAST, 90,061,000 ms, is one day, hour, minute and second after the epoch.
        recordIAPTransaction("gem", "usd", 2.5); recordILRDRevenue("admob", 0.5)
    }

    // Without a session a new one starts from now; a running one (no background time) goes on as it is.
    @Test fun startOpensNewSessionFromNowOrKeepsRunningOne() {
        val p = UserProfileData().apply { resumeOrStartSession(1_000) }
        assertEquals(1, p.sessionCount)
        assertBetween(p.firstSessionDate, now, System.currentTimeMillis())
        Thread.sleep(20)
        assertBetween(p.currentSessionDuration, 20, System.currentTimeMillis() - now)
        // 5 s of a 10 s session were paused, so the running duration starts at 5 s.
        val running = profile(COUNT to 1, START to now - 10_000, PAUSED to 5_000).apply { resumeOrStartSession(1_000) }
        assertEquals(1, running.sessionCount)
        assertBetween(running.currentSessionDuration, 5_000, 5_000 + System.currentTimeMillis() - now)
    }

    @Test fun pauseFreezesRunningDuration() {
        val p = UserProfileData().apply { resumeOrStartSession(1_000) }
        Thread.sleep(30); p.pauseSession()
        val frozen = p.currentSessionDuration
        Thread.sleep(30)
        assertEquals(frozen, p.currentSessionDuration)
        assertTrue(frozen >= 30)
    }

    @Test fun resumeWithinTimeoutCountsGapAsPaused() {
        // The 4 s gap is under the 60 s timeout, so it counts as paused, leaving 10 − 4 = 6 s.
        val p = profile(COUNT to 1, START to now - 10_000, BG to now - 4_000).apply { resumeOrStartSession(60_000) }
        assertEquals(1, p.sessionCount)
        assertBetween(p.currentSessionDuration, 6_000, 6_000 + System.currentTimeMillis() - now)
    }

    @Test fun resumeAfterTimeoutClosesOldSessionAtBackgroundTime() {
        // Closing at the background moment gives a length of 100 − 50 − 10 paused = 40 s and a
        // total of 500 + 40,000 = 40,500 ms. lastSessionDate is that background moment, not the
        // time of the call, and firstSessionDate keeps its stored value.
        val p = profile(FIRST to 123, COUNT to 1, TOTAL to 500, START to now - 100_000, BG to now - 50_000, PAUSED to 10_000)
        p.resumeOrStartSession(50_000) // gap == timeout: timed out
        assertEquals(2, p.sessionCount)
        assertEquals(listOf(40_000L, 40_500L, now - 50_000, 123L),
            listOf(p.lastSessionLength, p.totalSessionTime, p.lastSessionDate, p.firstSessionDate))
    }

    @Test fun endClosesSessionOnce() {
        // 10 s since the start minus 2 s paused: the closed length is at least 8 s, plus whatever
        // ran during the test.
        val p = profile(COUNT to 1, TOTAL to 500, START to now - 10_000, PAUSED to 2_000)
        p.endSession(); p.endSession() // the second finds no session: no-op
        val end = System.currentTimeMillis()
        assertBetween(p.lastSessionLength, 8_000, 8_000 + end - now)
        assertEquals(500 + p.lastSessionLength, p.totalSessionTime)
        assertBetween(p.lastSessionDate, now, end)
        assertEquals(0L, p.currentSessionDuration)
    }

    // Clock moved backwards: running and timed-out durations stay >= 0.
    @Test fun durationsClampAtZero() {
        // A start a minute in the future would give a negative running duration.
        assertEquals(0L, profile(START to now + 60_000).currentSessionDuration)
        // The background is 5 s before the start and the timeout is 10 ms, so the session times
        // out and its length, −5 s, is clamped to 0.
        assertEquals(0L, profile(START to now, BG to now - 5_000).apply { resumeOrStartSession(10) }.lastSessionLength)
    }

    @Test fun iapRevenueByUpperCasedCurrencyWithProductsOnce() {
        val p = UserProfileData().apply {
            // Locale-sensitive upper-casing under Turkish would turn the lowercase i into a dotted
            // capital, and the two amounts would not merge. The null transaction is counted but
            // adds no revenue and no product.
            recordIAPTransaction("gem", "idr", 1.5); recordIAPTransaction("gem", "IDR", 2.0); recordIAPTransaction(null, null, 4.0)
        }
        assertEquals(3, p.iapTransactionCount)
        assertEquals(mapOf("IDR" to 3.5), p.iapRevenueByCurrency)
        assertEquals(listOf("gem"), p.purchasedProductIDs)
    }

    @Test fun adRevenueTotalAndPerNetwork() {
        val p = UserProfileData()
        // The null network adds to the total, 0.5 + 0.25 + 1.0 + 2.0 = 3.75, but to no per-network
        // entry.
        listOf("admob" to 0.5, "admob" to 0.25, "max" to 1.0, null to 2.0).forEach { p.recordILRDRevenue(it.first, it.second) }
        assertEquals(3.75, p.totalILRDRevenueUSD, 0.0)
        assertEquals(mapOf("admob" to 0.75, "max" to 1.0), p.ilrdRevenueByNetwork)
    }

    @Test fun exportsDictionaryAndScalarMapWithUtcDates() {
        val p = richProfile()
        val dates = arrayOf(FIRST to "1970-01-01T00:00:00Z", LAST to "1970-01-02T01:01:01Z")
        // toDictionary keeps numeric types (Int count, Long times, Double revenue), nests the maps
        // and writes dates in UTC despite the Tokyo zone. AVG 2000 is 1000 stored plus 3000
        // running, over two sessions.
        assertEquals(mapOf(COUNT to 2, TOTAL to 1_000L, AVG to 2_000L, LAST_LEN to 7L, IAP_N to 1, ADS to 0.5, *dates,
            "current_session_length" to 3_000L, "iap_revenue_by_currency" to mapOf("USD" to 2.5),
            "ilrd_revenue_by_network" to mapOf("admob" to 0.5), "purchased_product_ids" to listOf("gem")), p.toDictionary())
        // The scalar map holds strings in a fixed order, without the nested maps. Its total, 4000,
        // includes the running 3 s that the dictionary's total leaves out.
        assertEquals(listOf(COUNT to "2", TOTAL to "4000", AVG to "2000", LAST_LEN to "7", IAP_N to "1", ADS to "0.5",
            *dates, "current_session_length" to "3000"), p.toScalarMap().toList())
    }

    @Test fun freshProfileExportsOnlyBaseKeys() {
        val base = setOf(COUNT, TOTAL, AVG, LAST_LEN, IAP_N, ADS)
        val p = UserProfileData() // average must not divide by zero
        // Dates, the current session length and empty maps are left out of both exports.
        assertEquals(listOf(base, base), listOf(p.toDictionary().keys, p.toScalarMap().keys))
    }

    @Test fun jsonRoundTripKeepsEverything() {
        val p = richProfile()
        val q = UserProfileData.fromJson(p.toJson())
        assertEquals(p.toDictionary(), q.toDictionary())
        // About 7 s have passed since the background time, under the 60 s timeout, so the restored
        // profile resumes instead of counting a third session.
        q.resumeOrStartSession(60_000) // background time survived: resumes
        assertEquals(2, q.sessionCount)
    }

    @Test fun nullEmptyOrBrokenJsonGivesFreshProfile() {
        val fresh = UserProfileData().toJson()
        // Comparing toJson strings checks that each input yields exactly the default profile.
        for (json in listOf(null, "", "{\"session_count\":")) assertEquals(fresh, UserProfileData.fromJson(json).toJson())
    }
}
