/*
 * Query filter for work items with no type; with-type and no-type counts add up to the total.
 */
package jetbrains.youtrack.timetracking

import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.query.FilteringContext

internal object WorkItemWithoutTypeFilter : (FilteringContext, XdIssueWorkItem) -> Unit {
    override fun invoke(fc: FilteringContext, it: XdIssueWorkItem) {
        fc.eq(it.type, null)
    }
}
