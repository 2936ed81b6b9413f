/*
 * Query filter on time-tracking settings whose project is not archived; ne true admits both false
 * and unset.
 */
package jetbrains.youtrack.timetracking

import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import kotlinx.dnq.query.FilteringContext

internal object NotArchivedProjectFilter : (FilteringContext, XdTimeTrackingSettings) -> Unit {
    override fun invoke(fc: FilteringContext, it: XdTimeTrackingSettings) {
        fc.ne(it.project.archived, true)
    }
}
