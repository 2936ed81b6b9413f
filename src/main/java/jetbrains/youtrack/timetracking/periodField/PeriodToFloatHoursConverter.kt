/*
 * Spring converter that turns period field values into float hours for float custom fields.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.youtrack.timetracking.Localization
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings.Companion.MINUTES_IN_HOUR
import org.springframework.stereotype.Service

@Service
class PeriodToFloatHoursConverter : PeriodToFloatTypeConverter() {
    /**
     * Float division keeps the fraction: with 60 minutes an hour, 90 minutes give 1.5.
     */
    override fun getFloatValue(minutes: Int): Float = minutes.toFloat() / MINUTES_IN_HOUR

    init {
        localizedNameGetter = Localization.periodToHours
        from = periodFieldType
        to = floatFieldType
        name = "periodHoursToFloatConverter"
    }
}
