/*
 * Query filter keeping settings whose enabled flag equals true; together with the disabled filter
 * it covers every setting.
 */
package jetbrains.youtrack.timetracking

import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import kotlinx.dnq.query.FilteringContext

internal object TimeTrackingEnabledFilter : (FilteringContext, XdTimeTrackingSettings) -> Unit {
    override fun invoke(fc: FilteringContext, it: XdTimeTrackingSettings) {
        fc.eq(it.enabled, true)
    }
}
