/*
 * Serves the global time tracking settings at admin/timeTrackingSettings as a single root
 * resource. doGet builds a new TimeTrackingSettings on every request, and sub-paths are resolved
 * by delegation.
 */
package jetbrains.youtrack.timetracking.gaprest

import javax.ws.rs.Path
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import kotlin.reflect.KClass

@Path("admin/timeTrackingSettings")
class TimeTrackingResource : SingletonRootEntityResource<TimeTrackingSettings>, DelegateBasedSubResourceGetter<TimeTrackingSettings> {
    override fun getBaseType(): KClass<out TimeTrackingSettings> = TimeTrackingSettings::class

    override fun doGet(): TimeTrackingSettings? = TimeTrackingSettings()
}
