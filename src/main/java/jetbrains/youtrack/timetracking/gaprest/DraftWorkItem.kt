/*
 * Access and update to a draft work item each need the owning tracker's own check plus
 * hasUpdatePermission, so only the draft's creator passes.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.timetracking.persistence.XdWorkItemDraft
import kotlinx.dnq.toXd

open class DraftWorkItem : BaseWorkItem() {
    override val xdEntity: XdWorkItemDraft
        get() = this.entity.toXd<XdWorkItemDraft>()

    override fun canAccess(): Boolean = issueTimeTracker!!.canAccess() && hasUpdatePermission()
    override fun canUpdate(): Boolean = issueTimeTracker!!.canUpdate() && hasUpdatePermission()

    /**
     * Also requires an enabled tracker and UPDATE_WORK_ITEM; a missing tracker or creator throws
     * NullPointerException.
     */
    private fun hasUpdatePermission(): Boolean =
            with(issueTimeTracker!!) { enabled && this@DraftWorkItem.creator!!.entity == loggedInUser && loggedInUser.hasPermission(Permission.UPDATE_WORK_ITEM) }
}
