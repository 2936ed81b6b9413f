/*
 * Gathers time-tracking usage numbers into the caller's list of name and count pairs when invoked
 * with a store session, which the body never reads. It records work-time settings, then counts
 * non-archived projects with tracking enabled and disabled, then default and custom work item
 * types, then work items overall and with and without a type.
 */
package jetbrains.youtrack.timetracking

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size

/**
 * Each call appends nine entries to the same list and never clears it, so repeated calls keep
 * accumulating.
 */
class IntParamsStatisticsAction(private val values: ArrayList<Pair<String, Int>>) : (TransientStoreSession) -> Boolean {

    override fun invoke(it: TransientStoreSession): Boolean {

        val wts = workTimeSettings

        values.add("ytsa-HoursPerDay" to wts.hoursADay)
        values.add("ytsa-WorkDays" to wts.daysAWeek)

        val activeProjects = XdTimeTrackingSettings.filter(NotArchivedProjectFilter)
        values.add("ytsa-ProjectsWithTimeTrackingEnabled" to activeProjects.filter(TimeTrackingEnabledFilter).size())
        values.add("ytsa-ProjectsWithTimeTrackingDisabled" to activeProjects.filter(TimeTrackingDisabledFilter).size())

        val defaultTypeNames = XdWorkItemType.defaultTypeNames
        var default = 0
        var custom = 0

        // A type counts as default only by name; three types with two default names give 2
        // default, 1 custom.
        XdWorkItemType.all().asSequence().forEach {
            if (defaultTypeNames.contains(it.name)) {
                default++
            } else {
                custom++
            }
        }
        values.add("defaultWorkItemTypesCount" to default)
        values.add("customWorkItemTypesCount" to custom)

        values.add("workItemsCount" to XdIssueWorkItem.all().size())
        values.add("workItemsWithTypeCount" to XdIssueWorkItem.filter(WorkItemWithTypeFilter).size())
        // The result is the last add's return value, which for ArrayList is true.
        return values.add("workItemsWithNoTypeCount" to XdIssueWorkItem.filter(WorkItemWithoutTypeFilter).size())
    }
}
