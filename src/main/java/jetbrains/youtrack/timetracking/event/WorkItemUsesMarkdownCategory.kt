/*
 * Defines the event category for changes to the usesMarkdown flag of issue work items, registered
 * both as an entity-member category and a property category. It declares the member name and
 * entity type, wraps the changed entity as an IssueWorkItem, proxies events through
 * WorkItemProxyEvent, and turns each event into a MarkupActivityItem.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.gaprest.impl.MarkupActivityItem
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import org.springframework.stereotype.Service

@Service("workItemUsesMarkdownCategory")
class WorkItemUsesMarkdownCategory: AbstractEventCategory("WORK_ITEM_USES_MARKDOWN"),
    EntityMemberEventCategory,
    PropertyCategory
{
    override val acceptedMemberName: String get() = "usesMarkdown"

    override val entityType: String get() = XdIssueWorkItem.entityType

    override fun wrapTarget(target: Entity): IssueWorkItem = XodusDatabase.wrap(IssueWorkItem::class.java, target)

    override fun createProxyEvent(e: Event): WorkItemProxyEvent = WorkItemProxyEvent(e, this)

    // The cast requires the event's new property value to be a non-null Boolean; any other value
    // makes this call throw.
    override fun createActivity(e: Event): MarkupActivityItem = MarkupActivityItem(e, e.newPropertyValue as Boolean)
}
