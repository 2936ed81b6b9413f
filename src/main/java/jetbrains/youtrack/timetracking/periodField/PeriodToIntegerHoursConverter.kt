/*
 * Spring converter that turns period field values into whole hours for integer custom fields.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.youtrack.timetracking.Localization
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import org.springframework.stereotype.Service

@Service
class PeriodToIntegerHoursConverter : PeriodToIntegerTypeConverter() {
    /**
     * Integer division drops partial hours: with 60 minutes an hour, 119 minutes give 1.
     */
    override protected fun getIntValue(minutes: Int): Int = minutes / MINUTES_IN_HOUR

    init {
        localizedNameGetter = Localization.periodToHours
        from = periodFieldType
        to = integerFieldType
        name = "periodHoursToIntTypeConverter"
    }
}
