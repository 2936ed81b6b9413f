/*
 * Converts a whole number of days into a period, using the configured hours per day.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.youtrack.timetracking.Localization
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import jetbrains.youtrack.timetracking.workTimeSettings

import org.springframework.stereotype.Service

@Service("intDaysToPeriodConverter")
class IntDaysToPeriodConverter : IntegerToPeriodConverter() {

    init {
        localizedNameGetter = Localization.daysToPeriod
        name = "integerDaysToPeriodConverter"
        from = integerFieldType
        to = periodFieldType
    }

    /**
     * 2 days at 8 hours a day gives 2 × MINUTES_IN_HOUR × 8 = 16 × MINUTES_IN_HOUR. This is Int
     * arithmetic, so nothing is rounded.
     */
    override fun getValueInMinutes(value: Int): Int = value * MINUTES_IN_HOUR * workTimeSettings.hoursADay
}
