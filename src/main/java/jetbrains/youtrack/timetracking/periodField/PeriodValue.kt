/*
 * Holds a period value that is either passed in directly or rebuilt from the minutes and
 * presentation text that a request supplies.
 */
package jetbrains.youtrack.timetracking.periodField

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.timetracking.workTimeSettings

import org.joda.time.Period

open class PeriodValue(private val _period: Period? = null) : Entity() {
    /**
     * When no period can be resolved, the id is the string "null".
     */
    override fun getId(): String {
        return getPeriod().toString()
    }

    open val minutes: Int
        get() {
            return workTimeSettings.getMinutes(_period!!)
        }

    open val presentation: String
        get() = timeTrackingProvider.periodFormatter.print(_period)

    /**
     * Kept out of JSON, so only minutes and presentation are serialized.
     */
    @JsonIgnore
    fun getPeriod(): Period? {
        if (_period != null) {
            return _period
        }
        var result: Period? = null

        if (provides(PeriodValue::minutes)) {
            result = workTimeSettings.getPeriod(this.minutes)
        }

        // An empty presentation is ignored. When minutes are also given, both must yield the same
        // period, or a bad request is raised.
        if (provides(PeriodValue::presentation) && this.presentation.isNotEmpty()) {
            if (result != null) {
                if (result != timeTrackingProvider.parse(this.presentation)) {
                    throw LocalizedBadRequestException("PeriodIssueCustomField.conflict_in_period_value")
                }
            } else {
                result = timeTrackingProvider.parse(this.presentation)
            }
        }

        return result
    }
}
