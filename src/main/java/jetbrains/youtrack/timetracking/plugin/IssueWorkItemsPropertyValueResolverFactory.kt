/*
 * Exposes an issue's work items to workflow scripts as a reference property named "workItems". The
 * builder is set up once, when the factory is created, with a getter, a change check and
 * added/removed link getters, and create() hands it the work-item association metadata. Every path
 * filters by READ access: the getter and the edit check ask each work item, while the link getters
 * check the logged-in user against the issue's project.
 */
package jetbrains.youtrack.timetracking.plugin

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.api.workflow.ValueResolverBuilderFactory
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.XdBaseWorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.getRemovedLinks

class IssueWorkItemsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    /**
     * The service locator lookup runs at construction, so the "valueResolverBuilderFactory" bean
     * must already exist when this factory is instantiated.
     */
    private val builder: ValueResolverBuilder<XdIssue> = ServiceLocator
            .getBean<ValueResolverBuilderFactory>("valueResolverBuilderFactory")
            .create(XdIssue::class).apply {
                // The factory's own type and property names (its overrides below).
                typeName = getTypeName()
                propertyName = getPropertyName()
                // Returns the raw entities of readable work items as a lazy sequence, not wrapped
                // XdIssueWorkItem objects.
                setGetter { accessibleWorkItems(it).asSequence().map { it.entity }}
                // changed if an accessible work item was edited in this transaction, or work items were linked/unlinked
                setChangedDelegate {
                    // Needs a session bound to the current thread, or the !! throws. The type
                    // check is a cheap guard: the per-item scan runs only if some issue work item
                    // was touched in this transaction.
                    if (transientEntityStore.threadSession!!.transientChangesTracker
                            .affectedEntityTypes.contains(XdIssueWorkItem.entityType)) {
                        // any stops at the first changed readable item, so one edit is enough to
                        // report the property as changed.
                        if (accessibleWorkItems(it).any {
                            EntityOperations.hasChanges(it.entity as TransientEntity) }) {
                            return@setChangedDelegate true
                        }
                    }
                    // For example, if one work item was unlinked and nothing was edited, removed()
                    // is non-empty and the result is true.
                    added(it).isNotEmpty() || removed(it).isNotEmpty()
                }

                // These getters use the same filtered lists as the change check, so the links
                // reported match what made the property count as changed.
                setAddedLinksGetter ({ added(it) })
                setRemovedLinksGetter ({ removed(it) })
            }

    override fun getTypeName() = XdIssue.entityType

    override fun getPropertyName() = "workItems"

    override fun create(iterableWrapperFactory: IterableWrapperFactory, project: Entity, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        // The propertyName argument is not used; the resolver is always built on the association
        // end named by XdBaseWorkItem.ASSOCIATION_ID.
        return builder.buildReferencePropertyValueResolver(iterableWrapperFactory, project, entityMetaData.getAssociationEndMetaData(XdBaseWorkItem.ASSOCIATION_ID))
    }

    private fun accessibleWorkItems(it: XdIssue) = it.workItems.asSequence().filter{ it.isAccessible(Operation.READ) }

    /**
     * Only links added in the current transaction; the access check in filterLinks does not depend
     * on the item, so either every issue work item is kept or none is.
     */
    private fun added(it: XdIssue) = it.getAddedLinks(XdBaseWorkItem.ASSOCIATION_ID).filterLinks(it)

    private fun removed(it: XdIssue) = it.getRemovedLinks(XdBaseWorkItem.ASSOCIATION_ID).filterLinks(it)

    // keeps issue work items only, and only if the logged-in user may read work items in the issue's project
    private fun EntityIterable.filterLinks(issue: XdIssue) = this
            .map { it.toXd<XdBaseWorkItem>() }
            .filterIsInstance<XdIssueWorkItem>()
            .filter { XdIssueWorkItem.isAccessible(loggedInUser.toXd<XdUser>(), issue.project, Operation.READ) }
}
