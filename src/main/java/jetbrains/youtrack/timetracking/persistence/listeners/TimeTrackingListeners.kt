/*
 * Registers the time tracking entity listeners on the transient entity store once the service is
 * initialized. It also provides a helper that sums a period field in minutes over issues. Three of
 * these listeners watch issues, and the others watch work items, settings and projects.
 */
package jetbrains.youtrack.timetracking.persistence.listeners

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.listeners.MarkdownPropertyChangeListener
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdBaseWorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter

import kotlinx.dnq.listener.addListener

import org.springframework.stereotype.Component

@Component
class TimeTrackingListeners : ServiceLocatorAdapter() {

    override fun onAfterInit() {
        // The store is read once, so every listener is registered on the same instance.
        val store = transientEntityStore
        XdIssue.addListener(store, TimeTrackingIssueProjectListener())
        XdIssue.addListener(store, IssueSubtasksListener())
        XdIssue.addListener(store, ResetEstimationValueListener())
        XdIssueWorkItem.addListener(store, IssueWorkItemsListener())
        XdTimeTrackingSettings.addListener(store, TimeTrackingSettingsListener())
        XdBaseWorkItem.addListener(store, MarkdownPropertyChangeListener())
        XdProject.addListener(store, TimeTrackingProjectListener())
    }

    override fun getDependeeNames(): List<String> = emptyList()
}

/**
 * Sums each issue's value of this field, counting a missing value as 0. An empty iterable gives 0.
 * Example: 30, null and 45 give 75.
 */
fun XdCustomFieldPrototype.collectValues(issues: Iterable<XdIssue>) =
    issues.fold(0) { acc, issue -> acc + (periodFieldType.getValueInMinutes(issue.entity, this.entity) ?: 0) }
