/*
 * Tells generic change tracking how to treat stored work-item entities, with each override
 * converting the raw Entity to XdIssueWorkItem before reading its state. Events are filed against
 * the owning issue rather than the work item. Work items on draft issues are ignored. Changes to
 * the author link and the TIME_TRACKING link are left out.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.AbstractChangeHandler
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class WorkItemChangeHandler : AbstractChangeHandler<Entity>() {
    // A work item also counts as new while its issue is being reported
    override fun isNew(item: Entity): Boolean = item.toXd<XdIssueWorkItem>().let { it.isNew || it.issue.becomesReported }

    override fun isAlive(item: Entity): Boolean = !isDeleted(item)

    override fun isDeleted(item: Entity): Boolean = item.toXd<XdIssueWorkItem>().isRemoved

    override fun isIgnored(item: Entity): Boolean = item.toXd<XdIssueWorkItem>().issue.isDraft

    override fun getIssue(target: Entity): Entity = target.toXd<XdIssueWorkItem>().issue.entity

    /**
     * Sets the event's target to the work item's issue and returns that issue, so the event is
     * stored against the issue, not the work item.
     */
    override fun setIssue(target: Entity, event: Entity): Entity? {
        val issue = getIssue(target)
        event.toXd<XdAbstractEvent>().target = issue
        return issue
    }

    override fun getIgnoredProps(): Set<String> = IGNORED_PROPERTIES

    override fun getIgnoredLinks(): Set<String> = IGNORED_LINKS

    override fun getTypeName(): String = XdIssueWorkItem.entityType

    /**
     * Only the timestamp is written; updatedBy is not recorded, and setCreationTime below drops
     * createdBy in the same way.
     */
    override fun setUpdatingTime(v: Entity, updatedBy: Entity, updated: Long) {
        v.toXd<XdIssueWorkItem>().updated = updated
    }

    override fun setCreationTime(v: Entity, createdBy: Entity, created: Long) {
        v.toXd<XdIssueWorkItem>().created = created
    }

    companion object {
        private val IGNORED_PROPERTIES = setOf<String>()
        private val IGNORED_LINKS = setOf("author", "TIME_TRACKING")
    }
}
