/*
 * Lets a query filter issues by who logged work on them. A user value is accepted only when at
 * least one of the given projects has time tracking enabled. An issue matches when the searcher
 * may search its project and at least one of its work items has that user as author.
 */
package jetbrains.youtrack.timetracking.parser

import jetbrains.charisma.parser.IUserFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query

internal open class WorkItemAuthorField : BaseWorkItemField() {

    override val l10nKey = "TimeTracking.work_author"

    override val treeKeys: Iterable<String> get() = listOf("USER")

    override val ordinal: Int get() = WORK_AUTHOR_FIELD_ORDINAL

    override fun acceptsFieldValue(context: IContext?,
                                   activity: IContext.Activity?,
                                   projects: Collection<Entity>?,
                                   value: IFieldValue<*>): Boolean {

        // A value that is not a user is rejected before the project lookup, so the result then
        // never depends on time-tracking settings.
        if (!matchesValueType(value)) return false

        return getEnabledTimeTrackingsForProjects(projects).isNotEmpty
    }

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>, context: IContext?, me: Entity): Boolean {

        val xdIssue = issue.toXd<XdIssue>()

        // The && chain short-circuits: a wrong value type, or a project the searcher cannot
        // search, returns false without querying the issue's work items.
        return matchesValueType(value) && canSearchInProject(xdIssue.project, me) && xdIssue.workItems
            .query(XdIssueWorkItem::author eq getAuthor(value))
            .isNotEmpty
    }

    override fun matchesValueType(value: IFieldValue<*>): Boolean = (value is IUserFieldValue)

    /**
     * Unlike matchesIssue, this queries every work item in the store by author, not one issue's
     * work items, and applies no project or permission check.
     */
    override fun getWorkItems(value: IFieldValue<*>): XdQuery<XdIssueWorkItem> =
        XdIssueWorkItem.query(XdIssueWorkItem::author eq getAuthor(value))

    /**
     * The cast is to a nullable XdUser, so a null field value passes through into the author
     * condition rather than failing here.
     */
    private fun getAuthor(filterField: IFieldValue<*>) = filterField.fieldValue as XdUser?

    companion object {
        private val WORK_AUTHOR_FIELD_ORDINAL = 3100
    }
}
