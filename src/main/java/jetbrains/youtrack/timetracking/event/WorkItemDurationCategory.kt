/*
 * Declares the WORK_ITEM_DURATION event category, registered as workItemDurationCategory, for
 * changes to the duration member of work items. Its events pass through WorkItemProxyEvent for
 * read-access checks. They become WorkItemDurationActivityItem entries, which turn the stored
 * integer into a period.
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

@Service("workItemDurationCategory")
class WorkItemDurationCategory : AbstractEventCategory("WORK_ITEM_DURATION"), EntityMemberEventCategory, PropertyCategory {
    override fun createProxyEvent(e: Event): WorkItemProxyEvent = WorkItemProxyEvent(e, this)

    override fun createActivity(e: Event) = WorkItemDurationActivityItem(e)

    /**
     * This name must match the member whose stored integers WorkItemDurationActivityItem converts
     * to periods.
     */
    override val acceptedMemberName: String
        get() = "duration"

    override val entityType: String get() = XdIssueWorkItem.entityType

    override fun wrapTarget(target: Entity): IssueWorkItem = XodusDatabase.wrap(IssueWorkItem::class.java, target)
}
