/*
 * Spring converter that turns period field values into float working days, measured against the
 * configured length of a working day.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.youtrack.timetracking.Localization
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import jetbrains.youtrack.timetracking.workTimeSettings
import org.springframework.stereotype.Service

@Service("periodToFloatDaysConverter")
class PeriodToFloatDaysConverter : PeriodToFloatTypeConverter() {
    /**
     * Divides by the number of minutes in one working day, and hoursADay is read on every call.
     * With 60 minutes an hour and 8 hours a day, 600 minutes give 1.25.
     */
    override fun getFloatValue(minutes: Int): Float = minutes / (MINUTES_IN_HOUR * workTimeSettings.hoursADay).toFloat()

    init {
        localizedNameGetter = Localization.periodToDays
        from = periodFieldType
        to = floatFieldType
        name = "periodDaysToFloatConverter"
    }
}
