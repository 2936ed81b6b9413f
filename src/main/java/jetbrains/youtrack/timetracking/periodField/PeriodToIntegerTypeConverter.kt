/*
 * Base for the period-to-integer converters. getNewValue casts the value to a Period, reduces it
 * to total minutes and lets getIntValue scale the result; a value that is not a Period makes the
 * cast throw.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.youtrack.timetracking.persistence.toMinutes
import org.joda.time.Period

abstract class PeriodToIntegerTypeConverter : PeriodToNumberTypeConverter() {
    override fun getNewValue(value: Any): Int? = getIntValue((value as Period).toMinutes())
    abstract protected fun getIntValue(minutes: Int): Int
}
