/*
 * Keeps spent time consistent when a non-draft issue moves to another project, depending on
 * whether each project tracks spent time. If both do through different fields, the issue is
 * recalculated. If only the new one does, it is recalculated with a flag telling whether the old
 * project lacks that field. If only the old one does, the moved issue's spent time is taken off
 * its parent's.
 */
package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.recalculate

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.hasChanges

class TimeTrackingIssueProjectListener : XdEntityListener<XdIssue> {
    override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) {
        if (current.isDraft || !current.hasChanges(XdIssue::project)) return
        val tts = current.project.timeTrackingSettings
        val oldTts = old.project.timeTrackingSettings
        if (oldTts.hasSpentTime) {
            if (tts.hasSpentTime) {
                if (tts.spentTime != oldTts.spentTime) {
                    current.recalculate(false)
                }
            } else {
                // The new project lacks the spent time field: subtract the issue's spent time from its parent
                oldTts.spentTime!!.prototype
                        .takeIf { current.project.getProjectCustomField(it) == null }
                        ?.let { prototype ->
                            current.parent?.let {
                                val parentTts = it.project.timeTrackingSettings
                                if (parentTts.hasSpentTime) {
                                    val parentPrototype = parentTts.spentTime!!.prototype.entity
                                    // The old snapshot supplies the moved issue's value. Example:
                                    // a parent with 300 minutes and an issue with 120 gives 180.
                                    // An issue with 400 gives -100, which is stored as 0.
                                    val result = (periodFieldType.getValueInMinutes(it.entity, parentPrototype) ?: 0) -
                                            (periodFieldType.getValueInMinutes(old.entity, prototype.entity) ?: 0)
                                    periodFieldType.setValueInMinutes(it.entity, parentPrototype, if (result > 0) result else 0)
                                }
                            }
                        }
            }
        } else if (tts.hasSpentTime) {
            current.recalculate(old.project.getProjectCustomField(tts.spentTime!!.prototype) == null)
        }
    }

    /**
     * Tracking counts only when it is enabled and a spent time field is set. This is what keeps
     * the spentTime!! reads non-null.
     */
    private val XdTimeTrackingSettings.hasSpentTime: Boolean
        get() = enabled && spentTime != null
}
