/*
 * Query filter for work items whose type is set; it is the complement of the no-type filter.
 */
package jetbrains.youtrack.timetracking

import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.query.FilteringContext

internal object WorkItemWithTypeFilter : (FilteringContext, XdIssueWorkItem) -> Unit {
    override fun invoke(fc: FilteringContext, it: XdIssueWorkItem) {
        fc.ne(it.type, null)
    }
}
