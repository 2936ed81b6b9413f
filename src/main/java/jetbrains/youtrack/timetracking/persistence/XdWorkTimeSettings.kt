/*
 * Stores a work schedule (hours per day, days per week and a bit mask of work days) and converts
 * between minute counts and week/day/hour/minute periods using that schedule. beforeFlush checks
 * the numeric settings before the entity is saved and throws a constraint exception carrying a
 * localized message. getPeriod splits minutes by hoursADay and daysAWeek, and getMinutes
 * multiplies a period back out with the same two values. parse and format turn text into periods
 * and minutes into localized text. The top-level extensions at the end route through the shared
 * workTimeSettings instance.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.timetracking.periodField.parser.PeriodPrefixIterable
import jetbrains.youtrack.timetracking.plugin.FormatArgumentException
import jetbrains.youtrack.timetracking.plugin.WeekDays
import jetbrains.youtrack.timetracking.plugin.WorkScheduleSettings
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Period

class XdWorkTimeSettings(entity: Entity) : XdEntity(entity), WorkScheduleSettings {

    override fun beforeFlush() {
        super.beforeFlush()

        val maxHoursADay = 24

        // These checks keep hoursADay and daysAWeek positive, which getPeriod depends on because
        // it divides by both.
        if (hoursADay < 0) error("WorkTimeSettings.Can_t_have_negative_amount_of_hours_in_a_day")
        if (hoursADay == 0) error("WorkTimeSettings.You_can_t_have_zero_amount_of_hours_in_a_day")
        if (hoursADay > maxHoursADay) error("WorkTimeSettings.You_can_t_have_more_than_24_hours_in_a_day")
        if (daysAWeek <= 0) error("WorkTimeSettings.You_can_t_have_negative_or_zero_amount_of_days_in_a_week")
        if (daysAWeek > 7) error("WorkTimeSettings.You_can_t_have_more_then_7_days_in_a_week")
    }

    private fun error(messageId: String) {
        val message = localizer.localizedMsg(messageId)
        // A removed entity is not attached to the validation exception; a live one is passed as a
        // TransientEntity.
        val e = if (isRemoved) {
            UserConstraintValidationException(message)
        } else {
            UserConstraintValidationException(message, entity as TransientEntity)
        }
        throw ConstraintsValidationException(e)
    }

    companion object : XdNaturalEntityType<XdWorkTimeSettings>("WorkTimeSettings", LegacyStoreContainer) {
        /**
         * The defaults are set before init runs, so the caller's block can override any of them.
         */
        override fun new(init: XdWorkTimeSettings.() -> Unit): XdWorkTimeSettings = super.new {
            hoursADay = 8
            daysAWeek = 5
            // Binary 0111110 is 62, which sets bits 1 to 5; under isWorkDay's mapping these are
            // Monday to Friday.
            _worksDaysOfWeek = "0111110".toInt(2)
            init()
        }

        const val MINUTES_IN_HOUR = 60
        private val MAX_MINUTES = Int.MAX_VALUE
        private val MAX_HOURS = MAX_MINUTES / MINUTES_IN_HOUR
    }

    var hoursADay: Int by xdIntProp()
    var daysAWeek: Int by xdIntProp()

    // Bit mask of work days, one bit per WeekDays ordinal
    var _worksDaysOfWeek: Int by xdIntProp("worksDaysOfWeek")

    var worksDaysOfWeek: List<WeekDays>
        get() {
            // Filtering allWeekDays makes the result follow the locale's week order rather than
            // ordinal order.
            return allWeekDays.filter { _worksDaysOfWeek and (1 shl it.ordinal) != 0 }
        }
        set(value) {
            // daysAWeek follows the list size, so an empty list sets it to 0, which beforeFlush
            // then rejects.
            daysAWeek = value.size

            _worksDaysOfWeek = 0
            for (day in value) {
                _worksDaysOfWeek += 1 shl day.ordinal
            }
        }

    fun isWorkDay(day: Long, zone: DateTimeZone): Boolean {
        // Joda's Sunday (7) maps to bit 0
        val dayOfWeek = DateTime(day, zone).dayOfWeek().get() % 7
        return (_worksDaysOfWeek and (1 shl dayOfWeek)) != 0
    }

    override fun getPeriod(minutes: Int): Period {
        var result = Period()
        // With 8 hours and 5 days, 2500 minutes gives 41 hours and 40 minutes, then 5 days and 1
        // hour, then 1 week and 0 days, so 1w 1h 40m.
        val hours = minutes / MINUTES_IN_HOUR
        result = result.withMinutes(minutes % MINUTES_IN_HOUR)
        if (hours != 0) {
            val days = hours / hoursADay
            result = result.withHours(hours % hoursADay)
            if (days != 0) {
                val weeks = days / daysAWeek
                result = result.withDays(days % daysAWeek)
                        .withWeeks(weeks)
            }
        }
        return result
    }

    override fun getMinutes(period: Period): Int {
        val weeks = period.weeks
        val days = period.days
        val hours = period.hours
        val minutes = period.minutes
        // Only weeks, days, hours and minutes are read; other period fields are ignored.
        if (weeks < 0 || days < 0 || hours < 0 || minutes < 0) {
            throw LogicException("Period values can't be negative")
        }

        // With 8 hours and 5 days, 1w 2d 3h gives (5 + 2) * 8 + 3 = 59 hours; adding 15 minutes
        // yields 3555.
        val totalHours = (weeks * daysAWeek + days) * hoursADay + hours
        // MAX_HOURS keeps the multiplication by 60 within Int, and the negative test catches
        // wraparound in the sum above.
        if (totalHours > MAX_HOURS || totalHours < 0) {
            throw LogicException("Value is too big")
        }

        val totalMinutes = totalHours * MINUTES_IN_HOUR + minutes
        if (totalMinutes < 0) {
            throw LogicException("Value is too big")
        }

        return totalMinutes
    }

    override fun parse(value: String): Period {
        val prefixIterator = PeriodPrefixIterable().prefixIterator()
        // The trimmed text goes through the prefix parser; only its first match is used, and no
        // match raises FormatArgumentException.
        prefixIterator.move(CharSequenceIterable(value.trimStart().trimEnd()))
        val result = prefixIterator.getValues(null).firstOrNull()

        return result?.fieldValue ?: throw FormatArgumentException(value)
    }

    override fun format(minutes: Int): String {

        return timeTrackingProvider.getPeriodFormatter(xdApplicationMetaData.locale).print(getPeriod(minutes))
    }

    override fun getAllWeekDays(): List<WeekDays> {
            // The localized first-day index rotates the list, so a value of 1 moves the first
            // WeekDays value to the end.
            val firstDay = Integer.valueOf(localizer.localizedMsg("JQueryCalendarLocalization.js.first_day"))
            var days = WeekDays.values().toList()
            if (firstDay != 0) {
                days = days.subList(firstDay, 7) + days.subList(0, firstDay)
            }
            return days
    }

    override fun getWorkWeekDays(): List<WeekDays> = worksDaysOfWeek

    override fun setWorkWeekDays(value: List<WeekDays>) {
            worksDaysOfWeek = value
    }

    override fun getHoursInDay(): Int = hoursADay

    override fun getDaysInWeek(): Int = daysAWeek

    override fun getMinutesInHour(): Int = MINUTES_IN_HOUR
}

/**
 * Both extensions use the shared workTimeSettings, so results follow whatever schedule it
 * currently holds.
 */
fun Period.toMinutes(): Int {
    return workTimeSettings.getMinutes(this)
}

fun Int.toPeriod(): Period {
    return workTimeSettings.getPeriod(this)
}
