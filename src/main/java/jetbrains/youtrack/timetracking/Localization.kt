package jetbrains.youtrack.timetracking

import jetbrains.youtrack.api.l10n.localizer

/**
 * Localized names of the period type converters, read when a converter's name is shown.
 */
object Localization {
    /**
     * Lambdas rather than strings, so each call gives the message in the locale current at that
     * moment.
     */
    val daysToPeriod: () -> String = { localizer.localizedMsg("Localization.days_to_period") }
    val hoursToPeriod: () -> String = { localizer.localizedMsg("Localization.hours_to_period") }
    val periodToDays: () -> String = { localizer.localizedMsg("Localization.period_to_days") }
    val periodToHours: () -> String = { localizer.localizedMsg("Localization.period_to_hours") }
}
