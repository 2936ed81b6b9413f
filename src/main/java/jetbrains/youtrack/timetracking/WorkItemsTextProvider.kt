/*
 * Turns an issue's work items into one string, appending each description and then, when present,
 * the type name, each followed by the same fixed suffix.
 */
package jetbrains.youtrack.timetracking

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService
import org.springframework.stereotype.Service

@Service
class WorkItemsTextProvider : jetbrains.charisma.persistent.WorkItemsTextProvider {
    override fun getWorkItemsText(issue: Entity): String {
        val builder = StringBuilder()
        val workItems = TimeTrackingProjectService.getIssueWorkItems(issue)
        for (workItem in workItems) {
            val xdWorkItem = XdIssueWorkItem(workItem)
            builder.append("${xdWorkItem.description} a the.")
            // Untyped items add only their description, so two items with one typed give three
            // segments.
            if (xdWorkItem.type != null) {
                builder.append("${xdWorkItem.type?.name} a the.")
            }
        }
        return builder.toString()
    }
}
