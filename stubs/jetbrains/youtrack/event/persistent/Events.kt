// Stand-in of the host's API: the stored events (an entity per event) and what handlers of removals emit.
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A stored event entity: properties "timestamp", "memberName", "oldValue", "newValue", "targetType", "targetId";
 * links "type" (an EventTypeImpl entity), "author", "target" (the issue the event shows in), the changed entity under
 * [getTargetAssociationName] of its type, and "added"/"removed" for a changed link.
 */
class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>()

    /** The entity the event is attached to; it is also linked under the target association of its type. */
    var target: Entity?
        get() = entity.getLink("target")
        set(value) {
            entity.setLink("target", value)
            if (value != null) entity.setLink(AbstractPersistentEventImpl.getTargetAssociationName(value.type), value)
        }
}

/** The event view of a stored event entity. */
open class AbstractPersistentEventImpl(val entity: Entity) : Event {
    override val id: Long get() = entity.id.localId
    override val timestamp: Long get() = entity.getProperty("timestamp") as Long
    override val target: Entity
        get() = entity.getLink(getTargetAssociationName(entity.getProperty("targetType") as String))
            ?: throw IllegalStateException("The target of event ${entity.toIdString()} is gone")
    override val type: Entity? get() = entity.getLink("type")
    override val memberName: String? get() = entity.getProperty("memberName") as String?
    override val oldPropertyValue: Any?
        get() = entity.getProperty("oldValue") ?: entity.getLinks("removed").toList().takeIf { it.isNotEmpty() }
    override val newPropertyValue: Any?
        get() = entity.getProperty("newValue") ?: entity.getLinks("added").toList().takeIf { it.isNotEmpty() }

    override fun equals(other: Any?) = other is AbstractPersistentEventImpl && other.entity == entity
    override fun hashCode() = entity.hashCode()

    companion object {
        /** The link of an event entity to its target of the given entity type. */
        @JvmStatic
        fun getTargetAssociationName(entityType: String): String = "target$entityType"
    }
}

/** What a handler of a removal emits: the removed entity's record, shown to users who may see it. */
interface EntityRemovedDTO {
    val category: EventCategory
    fun isAccessible(user: XdUser, project: XdProject): Boolean
}

/**
 * A bean that the producer offers the stored "add" events whose target is removed in the transaction: it is called
 * through its `handleRemovedEvent(RingBufferTxn, Entity, InMemoryTransactionEventsData)` method when it has one.
 */
interface EventHandler
