// Stand-in of the host's API: an event seen through a category, hidden when its target is not visible.
package jetbrains.youtrack.event.security

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory

abstract class EntityProxyEvent<T>(val event: Event, val category: EventCategory) : Event by event {
    protected abstract fun isVisible(item: T): Boolean

    /** Whether the current user may see the event's target. */
    @Suppress("UNCHECKED_CAST")
    fun isTargetVisible(): Boolean = isVisible(event.target as T)
}
