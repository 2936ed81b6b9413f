// Stand-in of the host's API: the host's time-tracking bean, read by name.
package jetbrains.charisma.timeTracking

import jetbrains.springframework.configuration.runtime.ServiceLocator

val timeTrackingProvider: TimeTrackingProvider
    get() = ServiceLocator.getBean("timeTrackingProvider") as TimeTrackingProvider
