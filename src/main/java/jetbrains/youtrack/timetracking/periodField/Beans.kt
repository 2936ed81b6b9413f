/*
 * Looks the bean up by name on every access and keeps no cached copy.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.springframework.configuration.runtime.ServiceLocator

val periodFieldType: PeriodFieldType
    get() = ServiceLocator.getBean("periodFieldType") as PeriodFieldType
