/*
 * Converts a whole number of hours into a period.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.youtrack.timetracking.Localization

import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import org.springframework.stereotype.Service

@Service("intHoursToPeriodConverter")
class IntHoursToPeriodConverter : IntegerToPeriodConverter() {

    init {
        localizedNameGetter = Localization.hoursToPeriod
        name = "integerHoursToPeriodConverter"
        from = integerFieldType
        to = periodFieldType
    }

    /**
     * 3 hours gives 3 × MINUTES_IN_HOUR. A negative count stays negative and so maps to null in
     * the base class.
     */
    override fun getValueInMinutes(value: Int): Int = value * MINUTES_IN_HOUR
}
