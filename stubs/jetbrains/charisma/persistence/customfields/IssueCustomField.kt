// Stand-in of the host's API: the REST entity of an issue's value of a project custom field.
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity

open class IssueCustomField(val issue: Issue? = null, val projectCustomField: ProjectCustomField? = null) : Entity() {
    /** One a request gives has no issue: it keeps the request's values. */
    override val isDetached: Boolean get() = issue == null
}
