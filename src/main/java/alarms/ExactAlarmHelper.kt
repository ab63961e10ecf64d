/*
 * Answers whether exact alarms may be scheduled, asking the AlarmManager for permission only on
 * API levels that require it.
 */
package alarms

import android.app.AlarmManager
import android.os.Build

object ExactAlarmHelper {
    // Exact alarms need the user's permission from API 31; before that they are always allowed.
    fun canScheduleExactAlarms(alarmManager: AlarmManager): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }
}
