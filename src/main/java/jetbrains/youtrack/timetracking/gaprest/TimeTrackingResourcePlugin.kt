/*
 * Adds a timeTracking sub-path to issue resources. Each call wraps the issue's entity as an
 * IssueTimeTracker and exposes it as one value whose sub-resources can be addressed.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import jetbrains.youtrack.gaprest.db.XodusDatabase

class TimeTrackingResourcePlugin : PluginResource<Issue> {

    override val path = "timeTracking"

    override fun invoke(item: Issue) = singleValueWithSubResources(
        XodusDatabase.wrap(IssueTimeTracker::class.java, item.entity)
    )
}
