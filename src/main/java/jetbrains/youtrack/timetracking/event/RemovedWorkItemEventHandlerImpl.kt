/*
 * Turns a stored "add" event for a work item into a removal record when that work item is removed
 * in the same transaction. handleRemovedEvent checks, in order, the transaction author, the
 * event's work-item target, the removed status, the event type and the issue link. Only when every
 * check passes does it write a WorkItemRemovedDTO into the ring buffer transaction's next slot.
 * The DTO reports the time-tracking category and limits visibility to users who may read work
 * items in the project.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EntityRemovedDTO
import jetbrains.youtrack.event.persistent.EventHandler
import jetbrains.youtrack.event.persistent.EventProducerImpl.RingBufferTxn
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class RemovedWorkItemEventHandlerImpl : EventHandler {
    // Emits a removal record when the work item targeted by an "add" event was removed in this transaction
    fun handleRemovedEvent(txn: RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {
        // With no author in the transaction data nothing is emitted; the author's id later becomes
        // changeAuthor.
        data.author?.let { author ->
            event.getLink(AbstractPersistentEventImpl.getTargetAssociationName(WORK_ITEM))?.let { target ->
                if (target.type == WORK_ITEM &&
                        data.changesTracker.isRemoved(target as TransientEntity) &&
                        EventTypeImpl.ADD.get() == event.getLink("type")) {
                    val issue: Entity? = event.getLink(AbstractPersistentEventImpl.getTargetAssociationName("Issue"))
                    // An event without an issue link is skipped silently.
                    if (issue != null) {
                        // The wrapper supplies the work item's creation time and its own author
                        // for the record.
                        val workItem = target.toXd<XdIssueWorkItem>()
                        // The record keeps two times and two authors apart: created is when the
                        // work item was made, timestamp is the transaction time; entityAuthor owns
                        // the work item, changeAuthor made this transaction.
                        txn.next.set(WorkItemRemovedDTO(issue.id,
                                target.id,
                                workItem.created,
                                data.timestamp,
                                workItem.author.entityId,
                                author.id))
                    }
                }
            }
        }
    }

    data class WorkItemRemovedDTO(val issue: EntityId,
                                  val target: EntityId,
                                  val created: Long,
                                  val timestamp: Long,
                                  val entityAuthor: EntityId,
                                  val changeAuthor: EntityId) : EntityRemovedDTO {
        /**
         * Resolved by bean name from the service locator on every access.
         */
        override val category: EventCategory
            get() = ServiceLocator.getBean("timeTrackingCategory") as EventCategory

        /**
         * Only users holding READ_WORK_ITEM in the given project can see the removal.
         */
        override fun isAccessible(user: XdUser, project: XdProject) =
                user.hasPermissionInProject(Permission.READ_WORK_ITEM, project)
    }

    companion object {
        /**
         * Compared with the target's entity type and used to build the target association name.
         */
        val WORK_ITEM = "IssueWorkItem"
    }
}
