// Stand-in of the host's API: an event of an entity (what changed, when, of which type).
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

interface Event {
    val id: Long
    val timestamp: Long
    /** The entity the event is about. */
    val target: Entity
    /** One of the EventTypeImpl entities (ADD, UPDATE, REMOVE). */
    val type: Entity?
    /** The changed property or link of an UPDATE event. */
    val memberName: String? get() = null
    val oldPropertyValue: Any? get() = null
    val newPropertyValue: Any? get() = null
}

/** An event made up from data, not read from the event store; an "add" of its target by default. */
abstract class AbstractDummyEvent(val entity: Entity) : Event {
    abstract override val id: Long
    abstract override val timestamp: Long
    abstract override val target: Entity
    override val type: Entity? get() = EventTypeImpl.ADD.get()
}
