/*
 * Adapts an issue's work items into a REST entity collection backed by the Xodus store. Reads go
 * through iterable and queryEngine, both taken from the wrapped source tracker. Add, remove and
 * clear edit the issue's _workItems link directly, and each call resolves the issue again through
 * the issue getter.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.helpers.getQueryEngine
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence._workItems
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlin.reflect.KClass
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.toXd

class TimeTrackerIssueWorkItems(val source: IssueTimeTracker,
                                val name: String,
                                val oppositeName: String,
                                override val entityType: KClass<out IssueWorkItem>) : DatabaseEntities<IssueWorkItem> {

    /**
     * Converted from the source entity on every access, so each member works on the current
     * database entity rather than a cached wrapper.
     */
    private val issue: XdIssue get() = source.entity.toXd()

    // Work items are exposed only while time tracking is enabled for the issue's project
    override val iterable: Iterable<Entity>
        get() = issue.run {
            // The empty query keeps the work item type, so callers get an empty iterable rather
            // than null when tracking is off.
            if (project.timeTrackingSettings.enabled) workItems
            else XdIssueWorkItem.emptyQuery()
        }.entityIterable

    override val queryEngine: QueryEngine get() = source.getQueryEngine()

    /**
     * Returns true without checking whether the link actually changed.
     */
    override fun add(element: IssueWorkItem): Boolean {
        issue._workItems.add(element.entity.toXd<XdIssueWorkItem>())
        return true
    }

    override fun clear() = issue._workItems.clear()

    override fun remove(element: IssueWorkItem): Boolean {
        issue._workItems.remove(element.entity.toXd<XdIssueWorkItem>())
        return true
    }
}
