package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings

import kotlinx.dnq.listener.XdEntityListener

class TimeTrackingProjectListener : XdEntityListener<XdProject> {
    override fun addedSyncBeforeConstraints(added: XdProject) {
        // Creates time tracking settings for every new project before constraints are validated,
        // with the default estimate and spent-time fields.
        XdTimeTrackingSettings.new(added) { XdTimeTrackingSettings.mpsType.initDefaults(entity) }
    }
}
