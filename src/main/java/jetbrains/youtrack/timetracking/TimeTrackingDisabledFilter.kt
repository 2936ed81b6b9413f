/*
 * Query filter treating any settings whose enabled flag is not true, including unset, as having
 * tracking disabled.
 */
package jetbrains.youtrack.timetracking

import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import kotlinx.dnq.query.FilteringContext

internal object TimeTrackingDisabledFilter : (FilteringContext, XdTimeTrackingSettings) -> Unit {
    override fun invoke(fc: FilteringContext, it: XdTimeTrackingSettings) {
        fc.ne(it.enabled, true)
    }
}
