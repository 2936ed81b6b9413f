/*
 * Declares the WORK_ITEM_DESCRIPTION event category, registered as workItemDescriptionCategory,
 * for changes to the description member of work items. Its events pass through WorkItemProxyEvent,
 * which filters by read access, and are rendered as WorkItemDescriptionActivityItem, so the value
 * is treated as markup.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import org.springframework.stereotype.Service

@Service("workItemDescriptionCategory")
class WorkItemDescriptionCategory : AbstractEventCategory("WORK_ITEM_DESCRIPTION"), EntityMemberEventCategory, PropertyCategory {
    override fun createProxyEvent(e: Event): WorkItemProxyEvent = WorkItemProxyEvent(e, this)

    /**
     * The activity reports its target member as text, even though this category accepts
     * description.
     */
    override fun createActivity(e: Event) = WorkItemDescriptionActivityItem(e)

    override val acceptedMemberName: String
        get() = "description"

    override val entityType: String get() = XdIssueWorkItem.entityType

    override fun wrapTarget(target: Entity): IssueWorkItem = XodusDatabase.wrap(IssueWorkItem::class.java, target)
}
