/*
 * Declares the WORK_ITEM_DATE event category, registered as workItemDateCategory, for changes to
 * the date member of work items. It reuses WorkItemProxyEvent for read-access filtering and wraps
 * targets as IssueWorkItem. Unlike the description and duration categories, it supplies no
 * activity item of its own.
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

@Service("workItemDateCategory")
class WorkItemDateCategory : AbstractEventCategory("WORK_ITEM_DATE"), EntityMemberEventCategory, PropertyCategory {
    override fun createProxyEvent(e: Event): WorkItemProxyEvent = WorkItemProxyEvent(e, this)

    override val acceptedMemberName: String
        get() = "date"

    override val entityType: String get() = XdIssueWorkItem.entityType

    override fun wrapTarget(target: Entity): IssueWorkItem = XodusDatabase.wrap(IssueWorkItem::class.java, target)
}
