/*
 * Base class for the float converters. A subclass turns the value into minutes, a negative count
 * becomes null, and any other count becomes a period.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.youtrack.timetracking.persistence.toPeriod

import org.joda.time.Period

abstract class FloatToPeriodConverter : SimpleTypeConverter() {

    override fun getNewValue(value: Any): Period? {
        // The value must be a Float; any other type throws ClassCastException here.
        val minutes: Int = getValueInMinutes(value as Float)
        if (minutes < 0) {
            return null
        }

        // Unlike the integer base, this uses the minutes toPeriod extension rather than
        // workTimeSettings.getPeriod.
        return minutes.toPeriod()
    }

    protected abstract fun getValueInMinutes(value: Float): Int
}
