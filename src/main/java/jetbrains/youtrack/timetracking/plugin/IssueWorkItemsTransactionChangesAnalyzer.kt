/*
 * Tells workflow change handling which issues a work-item change affects: only entities of the
 * issue work item type apply, and only updates of readable items map to their issue.
 */
package jetbrains.youtrack.timetracking.plugin

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.toXd

open class IssueWorkItemsTransactionChangesAnalyzer : TransactionChangesAnalyzer {

    override fun isApplicableTo(change: TransientEntityChange?) = isIssueWorkItem(change?.transientEntity)

    override fun getAffectedIssues(change: TransientEntityChange?): Set<Entity> {
        // Created or deleted work items, and a null change, fall through to an empty set.
        if (EntityChangeType.UPDATE == change?.changeType) {
            val workItem = change.transientEntity.toXd<XdIssueWorkItem>()
            if (workItem.isAccessible(Operation.READ)) {
                return hashSetOf(workItem.issue.entity)
            }
        }
        return HashSet<Entity>()
    }

    companion object {
        /**
         * Compares the entity's type with the stored type name of IssueWorkItemImpl, so a null
         * entity yields false.
         */
        fun isIssueWorkItem(entity: Entity?) = XodusDatabase.getName(IssueWorkItemImpl::class) == entity?.type
    }
}
