/*
 * Search field for the work item type. Its values come from the work item type tree and are either
 * a type or the no-type keyword, which carries null. A value selects the work items whose type
 * equals it, so null selects the untyped items. An issue matches when it has such an item in a
 * project where tracking is on and the searcher may read work items.
 */
package jetbrains.youtrack.timetracking.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query

internal open class WorkItemTypeField : BaseWorkItemField() {

    /**
     * The message key of the field's localized name, used for its aliases.
     */
    override val l10nKey = "TimeTracking.work_type"

    /**
     * Only the same tree the no-type installer adds its words to.
     */
    override val treeKeys: Iterable<String> get() = ALLOWED_TREES

    override val ordinal: Int get() = WORK_TYPE_FIELD_ORDINAL

    /**
     * Like the author field: a type value is accepted only when one of the given projects tracks
     * time.
     */
    override fun acceptsFieldValue(context: IContext?,
                                   activity: IContext.Activity?,
                                   projects: Collection<Entity>?,
                                   value: IFieldValue<*>): Boolean {
        // Values of other fields are refused before any project is looked at.
        if (!matchesValueType(value)) return false
        // Null projects means all projects, so any enabled tracking anywhere accepts the value.
        return getEnabledTimeTrackingsForProjects(projects).isNotEmpty
    }

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>, context: IContext?, me: Entity): Boolean {
        // The project and work items are read through the typed wrapper of the raw issue.
        val xdIssue = issue.toXd<XdIssue>()
        // Cheap checks first. The query then compares the type with eq, so a null type matches the
        // items without one.
        return matchesValueType(value) && canSearchInProject(xdIssue.project, me) && xdIssue.workItems
            .query(XdIssueWorkItem::type eq getType(value))
            .isNotEmpty
    }

    /**
     * A work item type, or the "no type" keyword, which selects the work items without a type.
     */
    override fun matchesValueType(value: IFieldValue<*>): Boolean =
        value is WorkTypeFieldValue || value is EmptyWorkTypeFieldValue

    /**
     * Spans every project; the base class's filter narrows the resulting issues to projects the
     * searcher may search.
     */
    override fun getWorkItems(value: IFieldValue<*>): XdQuery<XdIssueWorkItem> =
        XdIssueWorkItem.query(XdIssueWorkItem::type eq getType(value))

    /**
     * A type value holds its type, and the no-type value holds null, so the nullable cast covers
     * both.
     */
    private fun getType(value: IFieldValue<*>) = value.fieldValue as XdWorkItemType?

    companion object {
        private val ALLOWED_TREES = listOf("WORK_ITEM_TYPES")
        private val WORK_TYPE_FIELD_ORDINAL = 3000
    }
}
