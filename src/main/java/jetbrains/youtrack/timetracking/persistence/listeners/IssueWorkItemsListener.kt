/*
 * Mirrors work item durations into the owning issue's spent time field, treating durations as
 * minutes. A new item adds its duration, an edited item adds new minus old, and a removed item
 * subtracts its duration. All three paths share updateSpentTime. It does nothing for a removed
 * issue, for a project with time tracking off, or when no spent time field is set.
 */
package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.toXd

class IssueWorkItemsListener : XdEntityListener<XdIssueWorkItem> {
    override fun addedSyncBeforeConstraints(added: XdIssueWorkItem) {
        updateSpentTime(added.issue, added.duration)
    }

    override fun updatedSyncBeforeConstraints(old: XdIssueWorkItem, current: XdIssueWorkItem) {
        // For example, an item changed from 30 to 45 adds 15 minutes, and shortening it gives a
        // negative delta.
        updateSpentTime(current.issue, (current.duration - old.duration))
    }

    override fun removedSyncBeforeConstraints(removed: XdIssueWorkItem) {
        // The issue is resolved again through its persistent id
        updateSpentTime(DnqUtils.fromPersistentId(DnqUtils.toPersistentId(removed.issue.entity)).toXd(), -removed.duration)
    }


    private fun updateSpentTime(issue: XdIssue, delta: Int) {
        if (issue.isRemoved || !issue.project.timeTrackingSettings.enabled) return
        val spentTime = issue.project.timeTrackingSettings.spentTime ?: return
        val valueInMinutes = periodFieldType.getValueInMinutes(issue.entity, spentTime.prototype.entity)
        // An empty spent time value counts as 0 before the delta is applied.
        periodFieldType.setValueInMinutes(issue.entity, spentTime.prototype.entity, (valueInMinutes ?: 0) + delta)
    }
}
