/*
 * Gets the AlarmManager from a Context and defers to ExactAlarmHelper; when the service is
 * unavailable, exact alarms count as not allowed.
 */
package alarms

import android.app.AlarmManager
import android.content.Context
import androidx.core.content.getSystemService

object ExactAlarmPermission {
    fun canScheduleExactAlarms(context: Context): Boolean {
        val alarmManager = context.getSystemService<AlarmManager>() ?: return false
        return ExactAlarmHelper.canScheduleExactAlarms(alarmManager)
    }
}
