/*
 * Reads the work time settings bean by name on every access and casts it to XdWorkTimeSettings.
 */
package jetbrains.youtrack.timetracking

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings

val workTimeSettings: XdWorkTimeSettings
    get() = ServiceLocator.getBean("workTimeSettings") as XdWorkTimeSettings
