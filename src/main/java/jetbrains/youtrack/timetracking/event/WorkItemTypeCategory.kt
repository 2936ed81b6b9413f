/*
 * Defines the event category for changes to the type member of issue work items. It declares the
 * member name and entity type it covers, wraps the raw Xodus entities of an event as an
 * IssueWorkItem target and a WorkItemType link, and hands each event to WorkItemProxyEvent
 * together with itself.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.gaprest.WorkItemType
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import org.springframework.stereotype.Service

@Service("workItemTypeCategory")
class WorkItemTypeCategory: AbstractEventCategory("WORK_ITEM_TYPE"), EntityMemberEventCategory {

    override val acceptedMemberName: String
        get() = "type"

    override val entityType: String
        get() = XdIssueWorkItem.entityType

    override fun createProxyEvent(e: Event): WorkItemProxyEvent = WorkItemProxyEvent(e, this)

    override fun wrapTarget(target: Entity): IssueWorkItem = XodusDatabase.wrap(IssueWorkItem::class.java, target)

    /**
     * The linked entity is read as a WorkItemType, so the other end of the type link is exposed
     * through that interface.
     */
    override fun wrapLink(linkedEntity: Entity): WorkItemType = XodusDatabase.wrap(WorkItemType::class.java, linkedEntity)

}
