// Stand-in of the host's API: a source of events not kept in the event store, and the selector it answers.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyRange

interface EventSource {
    val ordinal: Int
    val type: String
    val categories: List<EventCategory>
    fun matchCategories(selector: EventSelector): Boolean
    fun getDirectEvents(selector: EventSelector): Iterable<Event>
    fun getReverseEvents(selector: EventSelector): Iterable<Event>
}

/** The events wanted: of an issue, of these categories (null: any), within a time range (null ends: open). */
class EventSelector @JvmOverloads constructor(
    val issue: Entity,
    val categories: Collection<EventCategory>? = null,
    val start: Long? = null,
    val end: Long? = null
) {
    /** A node matching a timestamp property within the range, or null when the range is open on both ends. */
    fun createTimestampRangeNode(propertyName: String): NodeBase? =
        if (start == null && end == null) null
        else PropertyRange(propertyName, start ?: Long.MIN_VALUE, end ?: Long.MAX_VALUE)
}
