/*
 * Restricts work-item events to viewers who may read the affected work item; each of the four
 * work-item categories creates this proxy.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.security.EntityProxyEvent
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.toXd

class WorkItemProxyEvent(event: Event, category: EventCategory) : EntityProxyEvent<Entity>(event, category) {
    /**
     * Visibility is decided per item from its READ permission.
     */
    protected override fun isVisible(item: Entity): Boolean {
        return item.toXd<XdIssueWorkItem>().isAccessible(Operation.READ)
    }
}
