@file:JvmName("XdWorkTimeSettingsKt")

package jetbrains.youtrack.timetracking.persistence

import jetbrains.youtrack.timetracking.workTimeSettings
import org.joda.time.Period

/**
 * Converts using the global work schedule, so the result changes with the configured hours and
 * days.
 */
fun Period.toMinutes(): Int {
    return workTimeSettings.getMinutes(this)
}

fun Int.toPeriod(): Period {
    return workTimeSettings.getPeriod(this)
}
