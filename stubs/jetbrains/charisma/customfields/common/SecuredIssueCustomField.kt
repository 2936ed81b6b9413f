// Stand-in of the host's API: an issue custom field readable and writable by the project field's access rules.
package jetbrains.charisma.customfields.common

import javax.ws.rs.BadRequestException
import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Secured
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

open class SecuredIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : IssueCustomField(issue, pcf), Secured {
    override fun canAccess(): Boolean {
        val field = projectCustomField?.entity ?: return true
        return DnqUtils.getPersistentClassInstance<ProjectCustomFieldImpl>(field, "ProjectCustomField").isReadAccessible(field)
    }

    /** Refused by the project field's class when the value may not be edited. */
    override fun canUpdate(): Boolean {
        val field = projectCustomField?.entity ?: return true
        return try {
            DnqUtils.getPersistentClassInstance<SimpleProjectCustomFieldImpl>(field, "SimpleProjectCustomField").assertCanBeEdited(field)
            true
        } catch (e: RuntimeException) {
            false
        }
    }

    /** An empty value is refused (400) unless the project field may be empty. */
    protected fun checkNotEmptyValue(thisRef: IssueCustomField, value: Any?) {
        if (value == null && thisRef.projectCustomField?.xdEntity?.canBeEmpty == false) {
            throw BadRequestException("The field ${thisRef.projectCustomField?.field?.xdEntity?.name} can't be empty")
        }
    }
}
