/*
 * Parses a period string such as "2w 3d" one character at a time with a small state machine, and
 * answers prefix-tree queries for it. move drives the state through matchDigit and matchLetter,
 * which update the shared unit counters and the pending number. getValues then reports the exact
 * period typed so far, and getDescendantValues proposes periods that extend it. A bare leading
 * number is read as hours.
 */
package jetbrains.youtrack.timetracking.periodField.parser

import jetbrains.mps.parser.runtime.lexer.CharIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator
import jetbrains.youtrack.api.l10n.localizer
import org.joda.time.Period

class PeriodPrefixIterator : PrefixIterator<PeriodFieldValue> {
  companion object {
    /**
     * Parser states; ERROR has no transitions out of it, so once reached, later characters leave
     * it unchanged.
     */
    private const val PARSING_FIRST_BLOCK = 0
    private const val PARSING_BLOCK = 1
    private const val WAITING_FOR_BLOCK = 2
    private const val WAITING_FOR_FIRST_BLOCK = 4
    private const val WAITING_FOR_BLOCK_AFTER_SPACE = 5
    private const val ERROR = 6
  }

  private var weeks = 0
  private var days = 0
  private var hours = 0
  private var minutes = 0
  /**
   * Digits read since the last unit letter; matchLetter moves it into a unit and resets it to 0.
   */
  private var value = 0
  private var state = WAITING_FOR_FIRST_BLOCK

  /**
   * A unit is recognised by the first character of its server-locale message or of its default
   * message, so either letter is accepted.
   */
  private val weeksChars = getKeys("TimeTracking.w")
  private val daysChars = getKeys("TimeTracking.d")
  private val hoursChars = getKeys("TimeTracking.h")
  private val minutesChars = getKeys("TimeTracking.m")

  override fun getValues(predicate: IPredicate<PeriodFieldValue>?): Iterable<PeriodFieldValue> {
    var filterCreator: PeriodFieldValue? = null
    // Only WAITING_FOR_BLOCK (right after a unit letter) and PARSING_FIRST_BLOCK (a bare number)
    // yield a value; empty input, a half-typed later number, a trailing space or an error yields
    // none.
    if (state != PARSING_BLOCK && state != WAITING_FOR_FIRST_BLOCK && state != ERROR && state != WAITING_FOR_BLOCK_AFTER_SPACE) {
      filterCreator = PeriodFieldValue(getCurrentValue())
    }
    return if (filterCreator != null && (predicate == null || predicate.matches(filterCreator))) listOf(filterCreator) else listOf()
  }

  fun getDescendantValues(predicate: IPredicate<PeriodFieldValue>?): Iterable<PeriodFieldValue> {
    if (state == ERROR) {
      return listOf()
    }

    val descendantPeriods = ArrayList<Period>()
    // Units are varied from minutes upward, stopping at the first one already set: after "2h",
    // minutes vary but hours, days and weeks do not.
    val varyMinutes = minutes == 0
    val varyHours = hours == 0 && varyMinutes
    val varyDays = days == 0 && varyHours
    val varyWeeks = weeks == 0 && varyDays


    // With no unit given yet, the pending number could become any unit, so "5" seeds 5w, 5d, 5h
    // and 5m.
    if (varyWeeks) {
      descendantPeriods.add(Period().withWeeks(value))
      descendantPeriods.add(Period().withDays(value))
      descendantPeriods.add(Period().withHours(value))
      descendantPeriods.add(Period().withMinutes(value))
    } else {
      descendantPeriods.add(getCurrentValue())
    }

    // Each pass copies every candidate that lacks this unit and fills the unit with value, or with
    // 1w, 3d, 2h or 45m when value is 0, so the list grows pass by pass.
    if (varyWeeks) {
      addValues(descendantPeriods) {
        if (it.weeks != 0) null else {
          it.withWeeks(if (value == 0) 1 else value)
        }
      }
    }
    if (varyDays) {
      addValues(descendantPeriods) {
        if (it.days != 0) null else {
          it.withDays(if (value == 0) 3 else value)
        }
      }
    }
    if (varyHours) {
      addValues(descendantPeriods) {
        if (it.hours != 0) null else {
          it.withHours(if (value == 0) 2 else value)
        }
      }
    }
    if (varyMinutes) {
      addValues(descendantPeriods) {
        if (it.minutes != 0) null else {
          it.withMinutes(if (value == 0) 45 else value)
        }
      }
    }
    val res = descendantPeriods.map { PeriodFieldValue(it) }
    return if (predicate == null) res else res.filter { predicate.matches(it) }
  }

  private fun addValues(periods: MutableList<Period>, convert: (Period) -> Period?) {
    // toAdd is built before addAll, so copies made in this pass are not converted again.
    val toAdd = periods.mapNotNull(convert)
    periods.addAll(toAdd)
  }

  override fun move(step: CharIterable): Boolean {
    for (ch in step) {
      // Lowercasing lets upper-case unit letters match.
      val next = Character.toLowerCase(ch)
      when (state) {
        WAITING_FOR_FIRST_BLOCK -> if (matchDigit(next)) {
          state = PARSING_FIRST_BLOCK
        } else {
          state = ERROR
          return false
        }
        PARSING_FIRST_BLOCK -> if (!matchDigit(next)) {
          if (matchLetter(next)) {
            state = WAITING_FOR_BLOCK
          } else {
            state = ERROR
            return false
          }
        }
        // A space after a unit letter is optional, so "2w3d" and "2w 3d" both parse.
        WAITING_FOR_BLOCK -> if (matchDigit(next)) {
          state = PARSING_BLOCK
        } else if (matchSpace(next)) {
          state = WAITING_FOR_BLOCK_AFTER_SPACE
        } else {
          state = ERROR
          return false
        }
        PARSING_BLOCK -> if (!matchDigit(next)) {
          if (matchLetter(next)) {
            state = WAITING_FOR_BLOCK
          } else {
            state = ERROR
            return false
          }
        }
        WAITING_FOR_BLOCK_AFTER_SPACE -> if (matchDigit(next)) {
          state = PARSING_BLOCK
        } else if (!matchSpace(next)) {
          state = ERROR
          return false
        }
      }
    }
    return true
  }

  private fun matchDigit(next: Char): Boolean {
    if ('0' <= next && '9' >= next) {
      // Accumulates in base 10: '1' then '2' gives 12.
      value = value * 10 + (next - '0')
      return true
    }
    return false
  }

  /**
   * Units are checked in week, day, hour, minute order, and a letter fails if its unit already
   * holds a nonzero count, so "2w3w" is an error.
   */
  private fun matchLetter(next: Char): Boolean {
    if (weeksChars.contains(next) && weeks == 0) {
      weeks = value
      value = 0
      return true
    } else if (daysChars.contains(next) && days == 0) {
      days = value
      value = 0
      return true
    } else if (hoursChars.contains(next) && hours == 0) {
      hours = value
      value = 0
      return true
    } else if (minutesChars.contains(next) && minutes == 0) {
      minutes = value
      value = 0
      return true
    }
    return false
  }

  private fun getCurrentValue(): Period {
    // Inside the first number, before any letter, the number counts as hours: "3" gives 3 hours.
    if (state == PARSING_FIRST_BLOCK) {
      return Period().withHours(value)
    }
    return Period().withWeeks(weeks).withDays(days).withHours(hours).withMinutes(minutes)
  }

  private fun matchSpace(next: Char): Boolean {
    return next == ' '
  }

  private fun getKeys(key: String): Set<Char> {
    // Indexing [0] throws if either message is empty.
    return hashSetOf(localizer.localizedMsgInServerLocale(key)[0], localizer.getDefaultMsg(key)[0])
  }
}
