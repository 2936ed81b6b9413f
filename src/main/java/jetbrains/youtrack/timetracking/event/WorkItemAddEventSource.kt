/*
 * Event source that yields one WorkItemAddEvent for each work item of the selector's issue, under
 * type "TimeTracking" and the time-tracking category. getDirectEvents first checks the category
 * filter, then narrows by creation time if the selector gives a range, and maps work items to
 * events lazily. getReverseEvents returns the same events in the opposite order.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class WorkItemAddEventSource : EventSource {
    override val ordinal: Int
        get() = 200

    override val type: String
        get() = TYPE

    private val category: EventCategory
        get() = ServiceLocator.getBean("timeTrackingCategory") as EventCategory

    override val categories: List<EventCategory>
        get() = listOf(category)

    override fun matchCategories(selector: EventSelector): Boolean {
        val categories = selector.categories
        // A selector with a null category list applies no filter and matches.
        return categories == null || categories.contains(category)
    }

    override fun getDirectEvents(selector: EventSelector): Iterable<Event> {
        // A selector asking only for other categories gets no events, so the issue is never
        // queried.
        if (!matchCategories(selector)) {
            return emptyList()
        }
        val xdIssue: XdIssue = selector.issue.toXd()
        // When this returns null, every work item of the issue is used; otherwise the query is
        // narrowed by the node on the "created" property.
        val rangeNode = selector.createTimestampRangeNode("created")
        // Events are built only as the sequence is iterated, one per work item.
        return (if (rangeNode == null) xdIssue.workItems else xdIssue.workItems.query(rangeNode)).asSequence().
                map { w -> WorkItemAddEvent(w, xdIssue) }.asIterable()
    }

    override fun getReverseEvents(selector: EventSelector): Iterable<Event> {
        // reversed() collects all direct events into a list first, then returns them in the
        // opposite order.
        return getDirectEvents(selector).reversed();
    }

    companion object {

        const val TYPE = "TimeTracking"
    }
}
