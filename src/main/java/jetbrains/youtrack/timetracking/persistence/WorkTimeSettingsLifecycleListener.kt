/*
 * On application start, reads workTimeSettings once so it is resolved then rather than at its
 * first later use; stop does nothing.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.timetracking.workTimeSettings
import org.springframework.stereotype.Service

@Service
class WorkTimeSettingsLifecycleListener : AppLifecycleListener {

    override fun start() {
        workTimeSettings.hashCode() // init
    }

    override fun stop() {
    }
}
