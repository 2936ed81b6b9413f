/*
 * Base for the period-to-float converters. getNewValue casts the value to a Period, reduces it to
 * total minutes and lets getFloatValue scale the result; a value that is not a Period makes the
 * cast throw.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.youtrack.timetracking.persistence.toMinutes
import org.joda.time.Period

abstract class PeriodToFloatTypeConverter : PeriodToNumberTypeConverter() {
    abstract fun getFloatValue(minutes: Int): Float
    override fun getNewValue(value: Any): Float = getFloatValue((value as Period).toMinutes())
}
