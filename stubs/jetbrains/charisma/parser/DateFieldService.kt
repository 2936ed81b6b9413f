// Stand-in of the host's API: the date values of queries (bean "dateFieldService").
package jetbrains.charisma.parser

import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IFieldValue

val dateFieldService: DateFieldService get() = ServiceLocator.getBean("dateFieldService") as DateFieldService

open class DateFieldService {
    fun isDatePeriodFieldValue(value: IFieldValue<*>?): Boolean = value?.fieldValue is DatePeriod

    /** Orders date values by where their periods start (an open start first). */
    val dateRangeComparator: Comparator<IFieldValue<Any>> = Comparator { left, right ->
        compareValues((left.fieldValue as? DatePeriod)?.from, (right.fieldValue as? DatePeriod)?.from)
    }

    /**
     * The period from the start of the left bound to the end of the right one; a missing or open
     * bound leaves that side open. Null when a bound is neither a date nor open.
     */
    fun createRangeDatePeriod(leftBound: IFieldValue<*>?, rightBound: IFieldValue<*>?): DatePeriod? {
        if (!isBound(leftBound) || !isBound(rightBound)) return null
        return DatePeriod((leftBound?.fieldValue as? DatePeriod)?.from, (rightBound?.fieldValue as? DatePeriod)?.to)
    }

    private fun isBound(bound: IFieldValue<*>?) = bound == null || bound is OpenRangeFieldValue || isDatePeriodFieldValue(bound)
}
