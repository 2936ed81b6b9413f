/*
 * Converts a float number of days into a period, using the configured hours per day.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.youtrack.timetracking.Localization
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import jetbrains.youtrack.timetracking.workTimeSettings

import org.springframework.stereotype.Service

@Service("floatDaysToPeriodConverter")
class FloatDaysToPeriodConverter : FloatToPeriodConverter() {

    init {
        localizedNameGetter = Localization.daysToPeriod
        name = "floatDaysToPeriodConverter"
        from = floatFieldType
        to = periodFieldType
    }

    /**
     * 1.5 days at 8 hours a day gives round(1.5 × 8 × MINUTES_IN_HOUR) = 12 × MINUTES_IN_HOUR. The
     * result depends on workTimeSettings at call time.
     */
    override fun getValueInMinutes(value: Float): Int = Math.round(value * workTimeSettings.hoursADay * MINUTES_IN_HOUR)
}
