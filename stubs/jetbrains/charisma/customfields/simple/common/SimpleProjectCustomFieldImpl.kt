// Stand-in of the host's API: the legacy class of project fields of simple (single value) types.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission

open class SimpleProjectCustomFieldImpl : ProjectCustomFieldImpl() {
    protected open fun canBeEdited(projectCustomField: Entity): Boolean = mayUpdateIssues(projectCustomField)

    /** Refused by the user's rights here; subclasses add their own refusals with their own messages. */
    open fun assertCanBeEdited(projectCustomField: Entity) {
        if (!mayUpdateIssues(projectCustomField)) {
            throw IllegalStateException("The field can't be edited")
        }
    }

    /** Without a logged-in user (the system) always; else with the right to update issues of the project. */
    private fun mayUpdateIssues(projectCustomField: Entity): Boolean {
        val user = CurrentUserProvider.current() ?: return true
        return Permissions.has(user, Permission.UPDATE_ISSUE, projectCustomField.getLink("project"), true)
    }

    /** Clears the field's value in every issue of its project. */
    open fun clearValuesSafe(projectCustomField: Entity) {
        val project = projectCustomField.getLink("project")
        val id = AbstractCustomFieldPrototypeImpl.idOf(getPrototype(projectCustomField)!!)
        for (issue in DnqUtils.getCurrentTransientSession().getAll("Issue")) {
            if (issue.getLink("project") == project) {
                issue.deleteProperty(id)
            }
        }
    }
}
