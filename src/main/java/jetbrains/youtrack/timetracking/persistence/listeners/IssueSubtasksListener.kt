/*
 * Keeps a parent issue's spent time and estimate fields in step with its subtasks. Subtask links
 * added to or removed from an existing issue change the parent's value in minutes, and so does
 * creating an issue that already has subtasks. Both entry points skip drafts and projects with
 * time tracking disabled, and the update path also skips deleted issues. Estimate changes on
 * update need shouldEditEstimateForIssue to allow the old issue, and on creation they need the new
 * issue to have no estimate yet.
 */
package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.links.persistent.DirectedLink
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.persistent.getSubtasks
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.toXd

class IssueSubtasksListener : XdEntityListener<XdIssue> {
    override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) {
        if (current.isDraft || current.deleted) return
        val tts = current.project.timeTrackingSettings
        if (!tts.enabled) return

        val link = DirectedLink(issueLinkTypeAux.subtask, LinkDirection.OUTWARD)
        // Outward subtask links are the current issue's children, and only links added or removed
        // in this change are returned.
        val addedSubtasks = IssueLinkPrototypeUtil.getAddedLinkedIssues(current.entity, link).map { it.toXd<XdIssue>() }
        val removedSubtasks = IssueLinkPrototypeUtil.getRemoveLinkedIssues(current.entity, link).map { it.toXd<XdIssue>() }
        // The parent-chain walk runs only when a subtask was added.
        val hasNoCycle = addedSubtasks.isEmpty() || current.getHasNoCycle()
        val isSubtasksChanged = addedSubtasks.isNotEmpty() || removedSubtasks.isNotEmpty()

        if (isSubtasksChanged && hasNoCycle) {
            tts.spentTime?.let { spentTime -> processChangedSubtasks(spentTime.prototype, addedSubtasks, removedSubtasks, current) }
            tts.estimate?.let { estimate ->
                if (!TimeTrackingSettingsImpl.shouldEditEstimateForIssue(old.entity)) return
                processChangedSubtasks(estimate.prototype, addedSubtasks, removedSubtasks, current)
            }
        }
    }

    override fun addedSyncBeforeConstraints(added: XdIssue) {
        val settings = added.project.timeTrackingSettings
        if (!(settings.enabled && !added.isDraft)) return

        val subtasks = added.getSubtasks()
        if (subtasks.isNotEmpty) {
            settings.spentTime?.let { spentTime ->
                processChangedSubtasks(spentTime.prototype, subtasks.asIterable(), emptyList(), added)
            }

            settings.estimate?.let { estimate ->
                if (estimate.prototype.getValue(added) == null) {
                    processChangedSubtasks(estimate.prototype, subtasks.asIterable(), emptyList(), added)
                }
            }
        }
    }

    private fun processChangedSubtasks(prototype: XdCustomFieldPrototype, addedSubtasks: Iterable<XdIssue>, removedSubtasks: Iterable<XdIssue>, current: XdIssue) {
        // For example, if added subtasks collect to 90 and removed ones to 45, the delta is 45,
        // and a parent at 120 minutes becomes 165; an empty parent value counts as 0.
        val delta = (prototype.collectValues(addedSubtasks)) - prototype.collectValues(removedSubtasks)
        if (delta == 0) return
        val currentValue = periodFieldType.getValueInMinutes(current.entity, prototype.entity)
        periodFieldType.setValueInMinutes(current.entity, prototype.entity, (currentValue ?: 0) + delta)
    }

    // Walks up the parent chain and reports whether the issue is its own ancestor
    private fun XdIssue.getHasNoCycle(): Boolean {
        // An issue without a parent cannot be part of a cycle. If A's parent is B and B's parent
        // is A, the walk from A reaches A again and returns false.
        var cur: XdIssue? = parent ?: return true
        do {
            if (cur == this) return false
            cur = cur!!.parent
        } while (cur != null)
        return true
    }
}
