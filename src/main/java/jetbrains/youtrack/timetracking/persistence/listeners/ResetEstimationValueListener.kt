/*
 * Refills an issue's estimation from its subtasks when an update clears it or sets it to zero
 * within the same project. It runs before constraints are checked and compares the old and current
 * issue snapshots.
 */
package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.subtasks
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.listener.XdEntityListener

class ResetEstimationValueListener : XdEntityListener<XdIssue> {
    override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) {
        // Moves between projects are skipped, so both snapshots are read through one project's
        // estimation field.
        if (old.project != current.project) return
        val settings = current.project.timeTrackingSettings
        settings.takeIf { it.enabled }?.estimate?.let { estimate ->
            val oldValue = periodFieldType.getValueInMinutes(old.entity, estimate.prototype.entity) ?: 0
            val newValue = periodFieldType.getValueInMinutes(current.entity, estimate.prototype.entity) ?: 0
            // Example: an old value of 120 cleared to null (read as 0) is reset to the subtask
            // total, such as 30 + 45 = 75. A drop from 120 to 60 is left as it is.
            if (oldValue > 0 && newValue == 0) {
                val recalculatedValue = estimate.prototype.collectValues(current.subtasks.asIterable())
                periodFieldType.setValueInMinutes(current.entity, estimate.prototype.entity, recalculatedValue, false)
            }
        }
    }
}
