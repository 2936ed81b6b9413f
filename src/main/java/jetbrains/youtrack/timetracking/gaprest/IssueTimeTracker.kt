/*
 * Exposes an issue as a REST resource for time tracking: whether tracking is on for its project,
 * its work items and its single draft work item. canAccess and canUpdate supply the checks that
 * the IssueWorkItems sub-resource enforces. They combine the issue class's READ or UPDATE
 * accessibility with the project's tracking state and the logged-in user's UPDATE_WORK_ITEM
 * permission. The draft property finds its value by looking up the draft for this issue entity,
 * not through a stored link.
 */
package jetbrains.youtrack.timetracking.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.getAsIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.bidir_collection
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.timetracking.persistence.DraftWorkItemImpl
import kotlin.reflect.KProperty

open class IssueTimeTracker : MpsDatabaseEntity(), Secured {
    /**
     * Takes the cached persistent class instance for IssueImpl from the entity's store. The cast
     * fails if the store is not a TransientEntityStoreImpl.
     */
    override val mpsClass: IssueImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(IssueImpl::class.java) as IssueImpl

    @get: JsonIgnore
    val issue: Issue by readOnlyDelegate { entity.getAsIssue() }

    /**
     * Throws if the issue has no project, because of the non-null assertion.
     */
    open val enabled: Boolean by readOnlyDelegate { timeTrackingProvider.isTimeTrackingEnabled(issue.project!!.entity) }

    /**
     * The collection is linked both ways under "TIME_TRACKING", and IssueWorkItems builds its
     * sub-resource.
     */
    var workItems: Collection<IssueWorkItem> by bidir_collection(IssueWorkItem::class, "TIME_TRACKING", ::TimeTrackerIssueWorkItems).by("TIME_TRACKING").resource(IssueWorkItems)

    // The draft is stored per issue; assigning a new one deletes the previous draft
    var draftWorkItem: DraftWorkItem? by nullableDelegate {
        object : PropertyDelegate<IssueTimeTracker, DraftWorkItem>(PropertyMetaData("draftWorkItem", ChildEntityResourceFactory(), childSecurityFilter())) {
            override fun getValue(thisRef: IssueTimeTracker, property: KProperty<*>): DraftWorkItem? {
                // Returns null when the issue has no draft, and otherwise wraps the stored entity
                // as a DraftWorkItem.
                val workItem = DraftWorkItemImpl.forIssue(this@IssueTimeTracker.entity)
                return workItem?.let { XodusDatabase.wrap(DraftWorkItem::class.java, it) }
            }

            override fun setValue(thisRef: IssueTimeTracker, property: KProperty<*>, value: DraftWorkItem?) {
                // Deletes the old draft before linking the new one, so assigning null only removes
                // the current draft.
                getValue(thisRef, property)?.delete()
                value?.issueTimeTracker = thisRef
            }
        }
    }

    override fun canAccess(): Boolean {
        return mpsClass.isAccessible(Operation.READ, entity)
    }

    override fun canUpdate(): Boolean {
        // All three conditions must hold, and they are checked in order with short-circuiting.
        return timeTrackingProvider.isTimeTrackingEnabled(issue.project!!.entity) &&
                mpsClass.isAccessible(Operation.UPDATE, entity) &&
                hasPermissionInProject(loggedInUser, Permission.UPDATE_WORK_ITEM, issue.project!!.entity)
    }
}
