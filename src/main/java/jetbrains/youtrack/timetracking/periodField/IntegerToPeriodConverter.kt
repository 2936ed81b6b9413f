/*
 * Base class for the integer converters. A subclass supplies the minutes, null or negative minutes
 * yield null, and any other value goes through workTimeSettings.getPeriod.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.youtrack.timetracking.workTimeSettings

import org.joda.time.Period

abstract class IntegerToPeriodConverter : SimpleTypeConverter() {

    /**
     * The nullable return lets a subclass signal "no value"; both subclasses here always return a
     * number.
     */
    abstract fun getValueInMinutes(value: Int): Int?

    override fun getNewValue(value: Any): Period? {
        // The value must be an Int; any other type throws ClassCastException here.
        val valueInMinutes = getValueInMinutes(value as Int)
        return if (valueInMinutes != null) {
            if (valueInMinutes < 0) null else workTimeSettings.getPeriod(valueInMinutes)
        } else {
            null
        }
    }
}
