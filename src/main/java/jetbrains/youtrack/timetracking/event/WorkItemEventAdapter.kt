/*
 * Builds the notification view of a work-item event by wrapping the event target in a
 * WorkItemAdapter. The result is rendered as a one-line summary plus one added value. Old, new,
 * added and removed values are all null, and nothing is reported as removed, so the item appears
 * only as an addition under the NOTIFY_ON_TIME_TRACKING rule type.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.adapter.AbstractEventNotificationAdapter
import jetbrains.youtrack.event.adapter.NamedValue
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

class WorkItemEventAdapter(event: Event) : AbstractEventNotificationAdapter<XdIssueWorkItem>(event) {
    /**
     * Creates a fresh WorkItemAdapter on each read, so code that needs several fields should keep
     * one instance, as presentation does.
     */
    val workItem: WorkItemAdapter
        get() = WorkItemAdapter(event.target)

    override fun getName(): String = TITLE

    override val presentation: String
        get() {
            val item = workItem
            // For example, a work item dated D lasting P with description X renders as Work
            // item(D, P): X.
            return buildString {
                append(getName())
                append("(")
                append(item.getDate()).append(", ").append(item.getDuration())
                append(")")
                append(DELIMITER).append(item.getDescription())
            }
        }

    override fun getAddedPresentation(): List<NamedValue<Any>> {
        return listOf(NamedValue(workItem.getEntity(), workItem.getDuration()))
    }

    override fun getRemovedPresentation(): List<NamedValue<Any>> {
        return emptyList<NamedValue<Any>>()
    }

    override fun getOldValue(): Void? {
        return null
    }

    override fun getNewValue(): Void? {
        return null
    }

    override fun getAddedValues(): Void? {
        return null
    }

    override fun getRemovedValues(): Void? {
        return null
    }

    override fun isMultiValue(): Boolean = false

    override fun getTriggeredRuleType(): RuleType = RuleType.NOTIFY_ON_TIME_TRACKING

    companion object {
        private val TITLE = "Work item"
        private val DELIMITER = ": "
    }
}
