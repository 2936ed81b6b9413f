/*
 * Creates work items with created set to the current time and, when a user is logged in, with that
 * user as both creator and author.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.charisma.persistent.loggedInUserOrNull
import kotlinx.dnq.toXd

abstract class XdWorkItemEntityType<T : BaseWorkItemImpl, W : XdBaseWorkItem> : XdLegacyEntityType<T, W>() {

    override fun new(init: W.() -> Unit): W {
        return super.new {
            created = System.currentTimeMillis()
            loggedInUserOrNull?.let { user ->
                creator = user.toXd()
                author = user.toXd()
            }
            // Runs last, so the caller's init can override these defaults.
            init()
        }
    }
}
