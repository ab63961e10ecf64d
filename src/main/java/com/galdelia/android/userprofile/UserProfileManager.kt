package com.galdelia.android.userprofile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread-safe manager for user profile operations.
 * Handles session tracking, lifecycle events, and profile persistence.
 */
internal class UserProfileManager private constructor(
    private val context: Context,
    private val datasource: GaldeliaDatasource,
) : Application.ActivityLifecycleCallbacks {

    /**
     * Loaded synchronously on the constructing thread, before any executor task runs.
     */
    var profileData: UserProfileData = loadFromStorage()
        private set

    // Thread-safe counter tracking active activities
    private val activeActivityCount = AtomicInteger(0)
    /**
     * A single thread runs every mutation and save, and the reads of profileDictionary and
     * scalarProfileMap, in submission order, so no read sees maps that a record is changing.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        setupLifecycleCallbacks()

        // The initial session start is queued ahead of any lifecycle tasks that follow.
        executorService.execute {
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    /**
     * Get the current user profile as dictionary
     */
    val profileDictionary: Map<String, Any>
        get() = executorService.submit<Map<String, Any>> { profileData.toDictionary() }.get()

    val scalarProfileMap: Map<String, String>
        get() = executorService.submit<Map<String, String>> { profileData.toScalarMap() }.get()

    fun recordIAPTransaction(productId: String?, currencyCode: String?, amount: Double) {
        executorService.execute {
            profileData.recordIAPTransaction(productId, currencyCode, amount)
            saveToStorage()
        }
    }

    fun recordILRDRevenue(adNetwork: String?, revenueUSD: Double) {
        executorService.execute {
            profileData.recordILRDRevenue(adNetwork, revenueUSD)
            saveToStorage()
        }
    }

    /**
     * Save the current profile to the datasource
     */
    private fun saveToStorage() {
        datasource.setUserProfileData(profileData.toJson())
    }

    /**
     * Load the user profile from the datasource
     */
    private fun loadFromStorage(): UserProfileData {
        val json = datasource.getUserProfileData()
        return UserProfileData.fromJson(json)
    }

    /**
     * Register for application lifecycle events
     */
    private fun setupLifecycleCallbacks() {
        // Failures are ignored. If the context's application is not an Application, no callbacks
        // are registered, and only explicit calls move the session.
        try {
            (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
            return;
        }
    }

    /**
     * Force end current session and save to storage
     */
    fun endSession() {
        executorService.execute {
            profileData.endSession()
            saveToStorage()
        }
    }

    // MARK: - Profile Reset

    /**
     * Reset the profile data to initial state
     */
    fun resetProfile() {
        executorService.execute {
            // Create new profile data
            val newProfileData = UserProfileData()
            // Replaced before the session starts, so the old profile's data is discarded.
            profileData = newProfileData
            newProfileData.resumeOrStartSession(sessionTimeoutMs)

            // Save the new profile
            saveToStorage()
        }
    }

    // MARK: - Activity Lifecycle Callbacks

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Not needed for our tracking
    }

    override fun onActivityStarted(activity: Activity) {
        val count = activeActivityCount.incrementAndGet()
        // Acts only on the 0 to 1 transition. Moving from activity A to B goes 1, 2, 1, which
        // neither resumes nor pauses.
        if (count == 1) {
            // First activity started, app is coming to foreground
            executorService.execute {
                profileData.resumeOrStartSession(sessionTimeoutMs)
                saveToStorage()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Not needed for our tracking
    }

    override fun onActivityPaused(activity: Activity) {
        // Not needed for our tracking
    }

    override fun onActivityStopped(activity: Activity) {

        val count = activeActivityCount.decrementAndGet()
        // Pauses only when no started activity remains.
        if (count == 0) {
            // Last activity stopped, app is going to background
            executorService.execute {
                profileData.pauseSession()
                saveToStorage()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Not needed for our tracking
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Not needed for our tracking
    }

    companion object {
        @Volatile
        private var instance: UserProfileManager? = null

        /**
         * Clear the singleton instance
         */
        @JvmStatic
        internal fun clearInstance() {
            // The old manager stops tracking and its thread ends after its queued tasks, so the next
            // getInstance builds a new manager that alone tracks sessions and saves the profile.
            instance?.let {
                (it.context.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(it)
                it.executorService.shutdown()
            }
            instance = null
        }

        /**
         * Get or create the singleton instance based on the given context
         */
        @JvmStatic
        fun getInstance(
            context: Context,
            datasource: GaldeliaDatasource
        ): UserProfileManager {
            // Double-checked with @Volatile. Once an instance exists, later context and datasource
            // arguments are ignored.
            return instance ?: synchronized(this) {
                instance ?: UserProfileManager(context, datasource).also { instance = it }
            }
        }

        /**
         * Read when each task runs, so a change affects later resumes only.
         */
        @JvmStatic
        var sessionTimeoutMs: Long = GaldeliaConsts.SESSION_TIMEOUT_MS
    }
}
