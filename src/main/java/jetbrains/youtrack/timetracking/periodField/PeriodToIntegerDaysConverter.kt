/*
 * Spring converter that turns period field values into whole working days for integer fields,
 * using the configured hours per day.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.youtrack.timetracking.Localization
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import jetbrains.youtrack.timetracking.workTimeSettings
import org.springframework.stereotype.Service

@Service("periodToIntegerDaysConverter")
class PeriodToIntegerDaysConverter : PeriodToIntegerTypeConverter() {
    /**
     * Integer division drops partial days. With 60 minutes an hour and 8 hours a day, 600 minutes
     * give 1 and 479 give 0.
     */
    override protected fun getIntValue(minutes: Int): Int = minutes / (MINUTES_IN_HOUR * workTimeSettings.hoursADay)

    init {
        localizedNameGetter = Localization.periodToDays;
        from = periodFieldType
        to = integerFieldType
        name = "periodDaysToIntTypeConverter"
    }
}
