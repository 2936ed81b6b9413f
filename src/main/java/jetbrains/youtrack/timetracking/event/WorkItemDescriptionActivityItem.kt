/*
 * Markup activity item for work-item description changes; it reports the changed member as text.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.MarkupActivityItem

open class WorkItemDescriptionActivityItem(event: Event? = null) : MarkupActivityItem(event) {
    override fun getTargetMember(): String? {
        return "text"
    }
}
