/*
 * Backs a presence check on whether issues carry any logged work. No value is ever accepted, so
 * the value-based methods return false or an empty query. Only the has-field methods do real work.
 * One checks a single issue. The other builds the set of issues that have work items across the
 * projects returned by getProjectsWithTimeTracking for the searcher.
 */
package jetbrains.youtrack.timetracking.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.union

internal open class WorkItemField : BaseWorkItemField() {

    override val l10nKey = "TimeTracking.work"

    override val treeKeys: Iterable<String> get() = ALLOWED_TREES

    override val ordinal: Int get() = WORK_FIELD_ORDINAL

    override val aliasFlags
        get() = arrayOf(
            AliasFlag.HAS,
            AliasFlag.PRESENTATION
        )

    /**
     * No value is accepted for this field, regardless of context, projects or value.
     */
    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>) = false

    override fun matchesIssue(issue: Entity?, value: IFieldValue<*>?, context: IContext?, me: Entity?) = false

    override fun matchesValueType(value: IFieldValue<*>) = false

    override fun getWorkItems(value: IFieldValue<*>): XdQuery<XdIssueWorkItem> = XdIssueWorkItem.emptyQuery()

    override fun matchesHasField(issue: Entity, context: IContext?, me: Entity): Boolean {
        val xdIssue = issue.toXd<XdIssue>()
        // The project check runs first, so an issue in a project the searcher cannot search is
        // rejected without loading its work items.
        return canSearchInProject(xdIssue.project, me) && xdIssue.workItems.isNotEmpty
    }

    override fun filterHasField(context: IContext?, me: Entity): Iterable<Entity> {
        val projectsWithTimeTracking = getProjectsWithTimeTracking(me)

        // union of the issues with time tracking data over all projects where time tracking is enabled
        return projectsWithTimeTracking
            .fold<XdProject, XdQuery<XdIssue>?>(null) { acc, project ->
                val issuesInProject = XdIssueWorkItem.filter { it.issue.project eq project }
                    .mapDistinct(XdIssueWorkItem::issue)

                acc?.union(issuesInProject) ?: issuesInProject
            }?.entityIterable ?: emptyList()
    }


    companion object {
        private val ALLOWED_TREES = listOf("CUSTOM")
        private val WORK_FIELD_ORDINAL = 3500
    }
}
