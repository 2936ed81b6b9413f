/*
 * Activity item for time-tracking events that shows the event's target as one added work item,
 * wrapped as IssueWorkItem, and always reports an empty removed list.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.ActivityItemImpl
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem

open class TimeTrackingActivityItem(event: Event? = null) : ActivityItemImpl(event) {
    override fun getAdded(): List<IssueWorkItem> {
        return workItems()
    }

    override fun getRemoved(): List<IssueWorkItem> {
        return emptyList()
    }

    /**
     * Reads the target of the event passed to the superclass and returns a one-element list.
     */
    private fun workItems() = listOf(
            XodusDatabase.wrap(IssueWorkItem::class, event.target))
}
