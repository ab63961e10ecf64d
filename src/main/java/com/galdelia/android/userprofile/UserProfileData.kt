package com.galdelia.android.userprofile

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * A class representing the core information we track for a user profile.
 */
class UserProfileData {

    @SerializedName("current_session_paused_time")
    private var currentSessionPausedTime:Long = 0

    @SerializedName("current_session_start_time")
    private var currentSessionStartTime:Long? = null

    @SerializedName("last_background_time")
    private var lastBackgroundTime:Long? = null

    // Core session tracking data
    @SerializedName("first_session_date")
    var firstSessionDate: Long? = null
        private set

    @SerializedName("last_session_date")
    var lastSessionDate: Long? = null
        private set

    @SerializedName("session_count")
    var sessionCount: Int = 0
        private set

    @SerializedName("total_session_time")
    var totalSessionTime: Long = 0
        private set

    /**
     * Uses the total including the running session, and returns 0 when no session has ever
     * started, which avoids dividing by zero.
     */
    val averageSessionLength: Long
        get() {
            return if (sessionCount == 0)
                0
            else
                totalSessionTimeIncludingCurrent/sessionCount
        }

    @SerializedName("last_session_length")
    var lastSessionLength: Long = 0
        private set


    // Revenue tracking properties
    @SerializedName("iap_transaction_count")
    var iapTransactionCount: Int = 0
        private set

    @SerializedName("total_ilrd_revenue_usd")
    var totalILRDRevenueUSD: Double = 0.0
        private set

    @SerializedName("iap_revenue_by_currency")
    private val _iapRevenueByCurrency: MutableMap<String, Double> = mutableMapOf()
    /**
     * Returns a copy, so callers cannot change the stored totals.
     */
    val iapRevenueByCurrency: Map<String, Double> get() = _iapRevenueByCurrency.toMap()


    @SerializedName("ilrd_revenue_by_network")
    private val _ilrdRevenueByNetwork: MutableMap<String, Double> = mutableMapOf()
    val ilrdRevenueByNetwork: Map<String, Double> get() = _ilrdRevenueByNetwork.toMap()

    @SerializedName("purchased_product_ids")
    private val _purchasedProductIDs: MutableSet<String> = mutableSetOf()

    /**
     * Backed by a set, so a product bought twice appears once.
     */
    val purchasedProductIDs: List<String> get() = _purchasedProductIDs.toList()


    // MARK: - Session Tracking
    /**
     * Resume an existing session or start a new one
     */
    fun resumeOrStartSession(sessionTimeoutMs: Long) {
        val currentTime = System.currentTimeMillis()

        // Check for a paused session first
        val backgroundTime = lastBackgroundTime
        if (backgroundTime != null) {
            // Resume within the timeout, otherwise end the backgrounded session
            val timeDifference = currentTime - backgroundTime
            // Returning within the timeout continues the same session, and the background gap
            // counts as paused time. For example, start at 1000, background at 5000, return at
            // 8000 with a timeout of 10000: paused time becomes 3000.
            if (timeDifference < sessionTimeoutMs) {
                // Resume the session
                currentSessionPausedTime += timeDifference
                lastBackgroundTime = null
                return
            } else {
                // Session has timed out
                endBackgroundedSession()
            }
        } else if (currentSessionStartTime != null) {
            // A session is already running in the foreground, so it goes on.
            return
        }

        // Start a new session
        currentSessionStartTime = currentTime
        // Reached on first launch, after a timeout, or after endSession cleared the start time.
        sessionCount++
        lastBackgroundTime = null
        currentSessionPausedTime = 0

        // Set once and never overwritten, even by later new sessions.
        if (firstSessionDate == null) {
            firstSessionDate = currentTime
        }
    }

    /**
     * Pause the current session.
     */
    fun pauseSession() {
        lastBackgroundTime = System.currentTimeMillis()
    }

    /**
     * The session is closed at the moment it went to background, so background time is never
     * counted. In the example above, backgrounding again at 12000 gives 12000 - 1000 - 3000 =
     * 8000.
     */
    private fun endBackgroundedSession() {
        // only called if we already have lastBackgroundTime
        val startTime = currentSessionStartTime ?: return
        val backgroundTime = lastBackgroundTime ?: return

        // Clamped at zero, so a clock moved backwards cannot reduce the total.
        val sessionDuration = (max(0L,backgroundTime - startTime - currentSessionPausedTime))
        totalSessionTime += sessionDuration
        lastSessionLength = sessionDuration
        lastSessionDate = backgroundTime

        currentSessionStartTime = null
        lastBackgroundTime = null
        currentSessionPausedTime = 0
    }

    /**
     * End the current session
     */
    fun endSession() {
        // Does nothing when no session is active.
        val startTime = currentSessionStartTime ?: return

        // If the app is backgrounded, this duration ends at the background time rather than now.
        val sessionDuration = currentSessionDuration
        totalSessionTime += sessionDuration
        lastSessionLength = sessionDuration
        lastSessionDate = System.currentTimeMillis()

        currentSessionStartTime = null
        lastBackgroundTime = null
        currentSessionPausedTime = 0
    }

    // Computed properties
    val totalSessionTimeIncludingCurrent: Long
        get() = totalSessionTime + currentSessionDuration

    // MARK: - Revenue Tracking
    /**
     * Record IAP transaction
     */
    fun recordIAPTransaction(productId: String?, currencyCode: String?, amount: Double) {
        // Counted on every call, even when the currency or product is missing.
        iapTransactionCount++

        if (!currencyCode.isNullOrEmpty()) {
            // Locale.US casing merges "usd" and "USD" under one key, whatever the device locale.
            val currencyKey = currencyCode.uppercase(Locale.US)
            _iapRevenueByCurrency[currencyKey] =
                (_iapRevenueByCurrency[currencyKey] ?: 0.0) + amount
        }

        if (!productId.isNullOrEmpty()) {
            _purchasedProductIDs.add(productId)
        }
    }

    /**
     * Record ILRD revenue
     */
    fun recordILRDRevenue(adNetwork: String?, revenueUSD: Double) {
        // Added to the total even without a network name, so the per-network sums can be less than
        // this total.
        totalILRDRevenueUSD += revenueUSD

        if (!adNetwork.isNullOrEmpty()) {
            _ilrdRevenueByNetwork[adNetwork] = (_ilrdRevenueByNetwork[adNetwork] ?: 0.0) + revenueUSD
        }
    }

    val currentSessionDuration: Long
        get() {
            val startTime = currentSessionStartTime ?: return 0
            val currentTime = System.currentTimeMillis()
            // While backgrounded, the running duration stops growing.
            val backgroundTime = lastBackgroundTime ?: currentTime

            return (max(0L,backgroundTime - startTime - currentSessionPausedTime))
        }

    /**
     * Convert to dictionary of the profile values
     */
    fun toDictionary(): Map<String, Any> {
        // Unlike toScalarMap, total_session_time here excludes the running session.
        val dict = mutableMapOf<String, Any>(
            "session_count" to sessionCount,
            "total_session_time" to totalSessionTime,
            "average_session_length" to averageSessionLength,
            "last_session_length" to lastSessionLength,

            "iap_transaction_count" to iapTransactionCount,
            "total_ilrd_revenue_usd" to totalILRDRevenueUSD,
        )

        // Add first session date if available
        firstSessionDate?.let {
            dict["first_session_date"] = formatISO8601(it) // String
        }

        // Add last session date if available
        lastSessionDate?.let {
            dict["last_session_date"] = formatISO8601(it)
        }

        // Add current session length if we have an active session
        if (currentSessionStartTime != null) {
            dict["current_session_length"] = currentSessionDuration
        }

        // Add currency-specific revenue if we have any
        if (_iapRevenueByCurrency.isNotEmpty()) {
            dict["iap_revenue_by_currency"] = iapRevenueByCurrency
        }

        // Add ILRD revenue by network if we have any
        if (_ilrdRevenueByNetwork.isNotEmpty()) {
            dict["ilrd_revenue_by_network"] = ilrdRevenueByNetwork
        }

        // Add purchased product IDs if we have any
        if (_purchasedProductIDs.isNotEmpty()) {
            dict["purchased_product_ids"] = purchasedProductIDs
        }

        return dict
    }

    fun toScalarMap(): Map<String, String> {
        // LinkedHashMap keeps keys in insertion order.
        val dict = LinkedHashMap<String, String>()

        dict["session_count"] = sessionCount.toString()
        dict["total_session_time"] = totalSessionTimeIncludingCurrent.toString()
        dict["average_session_length"] = averageSessionLength.toString()
        dict["last_session_length"] = lastSessionLength.toString()

        dict["iap_transaction_count"] = iapTransactionCount.toString()
        dict["total_ilrd_revenue_usd"] = totalILRDRevenueUSD.toString()

        // Add first session date if available
        firstSessionDate?.let {
            dict["first_session_date"] = formatISO8601(it)
        }

        // Add last session date if available
        lastSessionDate?.let {
            dict["last_session_date"] = formatISO8601(it)
        }

        // Add current session length if we have an active session
        if (currentSessionStartTime != null) {
            dict["current_session_length"] = currentSessionDuration.toString()
        }

        return dict
    }

    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: String?): UserProfileData {
            // Null, empty, or unparsable JSON yields a fresh profile, and any previously stored
            // data is dropped.
            if (json.isNullOrEmpty())
                return UserProfileData();
            try {
                val gson: Gson = Gson()
                return gson.fromJson(json, UserProfileData::class.java)
            }
            catch(e: Exception) {
                return UserProfileData();
            }
        }
    }

    private fun formatISO8601(timestamp: Long): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // output is UTC with a literal Z, so 0 gives "1970-01-01T00:00:00Z".
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date(timestamp))
    }
}
