/*
 * Presents one work item as an event on its issue. The issue entity goes to AbstractDummyEvent,
 * while the id, timestamp, author and target all come from the work item. The id is the work item
 * entity's local id and the timestamp is its creation time.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

class WorkItemAddEvent(private val workItem: XdIssueWorkItem, issue: XdIssue) : AbstractDummyEvent(issue.entity) {
    override val id: Long
        get() = workItem.entityId.localId

    /**
     * Returns the same work item entity as target.
     */
    val secondaryEntity: Entity?
        get() = workItem.entity

    override val timestamp : Long
        get() = workItem.created

    val author: Entity
        get() = workItem.author.entity

    override val target: Entity
        get() = workItem.entity

    val category: EventCategory
        get() = ServiceLocator.getBean("timeTrackingCategory") as EventCategory
}
