/*
 * Draft work item entity whose factory stamps the logged-in user as author and creator, and which
 * can be reported as an issue work item.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

class XdWorkItemDraft(entity: Entity) : XdBaseWorkItem(entity) {
    companion object : XdWorkItemEntityType<DraftWorkItemImpl, XdWorkItemDraft>() {
        override fun new(init: XdWorkItemDraft.() -> Unit): XdWorkItemDraft = super.new {
            // This runs before init(), so the caller's block can override author and creator; with
            // no logged-in user, neither field is assigned here.
            getLoggedInUserOrNull()?.let {
                val user = it.toXd<XdUser>()
                author = user
                creator = user
            }
            init()
        }
    }

    fun report(): XdIssueWorkItem = mpsType.createIssueWorkItem(entity).toXd()
}
