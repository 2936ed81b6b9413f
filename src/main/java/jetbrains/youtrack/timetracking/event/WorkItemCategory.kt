/*
 * Defines the event category for work items as a whole, registered as the Spring service
 * timeTrackingCategory under the category name TIME_TRACKING. Each override answers with a
 * work-item type: proxy events that check read access, a notification adapter, a WorkItemField,
 * the XdIssueWorkItem entity type, an IssueWorkItem wrapper and a TimeTrackingActivityItem.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.AddEntityCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.parser.WorkItemField
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import org.springframework.stereotype.Service

@Service("timeTrackingCategory")
class WorkItemCategory : AbstractEventCategory("TIME_TRACKING"), AddEntityCategory {
    override fun createProxyEvent(e: Event): WorkItemProxyEvent = WorkItemProxyEvent(e, this)

    override fun createAdapter(e: Event): WorkItemEventAdapter = WorkItemEventAdapter(e)

    override fun getField(event: Event): IField = WorkItemField()

    override val entityType: String get() = XdIssueWorkItem.entityType

    override fun wrapTarget(target: Entity): IssueWorkItem = XodusDatabase.wrap(IssueWorkItem::class.java, target)
    override fun createActivity(e: Event): Any? = TimeTrackingActivityItem(e)
}
