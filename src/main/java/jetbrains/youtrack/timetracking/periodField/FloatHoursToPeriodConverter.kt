/*
 * Converts a float number of hours into a period of whole minutes.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.youtrack.timetracking.Localization

import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import org.springframework.stereotype.Service

@Service("floatHoursToPeriodConverter")
class FloatHoursToPeriodConverter : FloatToPeriodConverter() {

    init {
        localizedNameGetter = Localization.hoursToPeriod
        name = "floatHoursToPeriodConverter"
        from = floatFieldType
        to = periodFieldType
    }

    /**
     * 0.25 hours gives round(0.25 × MINUTES_IN_HOUR). A negative input yields negative minutes,
     * which the base class turns into null.
     */
    override fun getValueInMinutes(value: Float): Int = Math.round(value * MINUTES_IN_HOUR)
}
