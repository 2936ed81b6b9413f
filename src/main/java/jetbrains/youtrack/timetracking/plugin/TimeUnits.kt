package jetbrains.youtrack.timetracking.plugin

import jetbrains.youtrack.api.l10n.localizer

/**
 * The localized unit suffixes of a period ("1w 2d 3h 45m"), read on each use so they follow the
 * current locale.
 */
val w: String get() = localizer.localizedMsg("TimeTracking.w")
val d: String get() = localizer.localizedMsg("TimeTracking.d")
val h: String get() = localizer.localizedMsg("TimeTracking.h")
val m: String get() = localizer.localizedMsg("TimeTracking.m")
