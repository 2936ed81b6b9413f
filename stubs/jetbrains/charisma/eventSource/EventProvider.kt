// Stand-in of the host's API: the event provider, which reads the stored events of an entity and those of the
// event sources, and finds the category of an event.
package jetbrains.charisma.eventSource

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.event.category.AddEntityCategory
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import org.springframework.context.ApplicationContext

val eventProvider: EventProvider get() = ServiceLocator.getBean("eventProvider") as EventProvider

class EventProvider(private val context: ApplicationContext, private val store: TransientEntityStore) {
    /**
     * The events of an entity, oldest first: the stored events about it or attached to it, and for an issue also
     * those of the event sources (an "add" already stored is not repeated).
     */
    fun getEventsDirect(entity: Entity): List<Event> {
        val id = entity.toIdString()
        val stored: List<Event> = store.threadSession!!.getAll(XdAbstractEvent.entityType)
            .filter { it.getProperty("targetId") == id || it.getLink("target") == entity }
            .filter { it.getLink(AbstractPersistentEventImpl.getTargetAssociationName(it.getProperty("targetType") as String)) != null }
            .map { AbstractPersistentEventImpl(it) }
        val sourced = if (entity.type != "Issue") emptyList() else {
            val add = EventTypeImpl.ADD.get()
            val storedAdds = stored.filter { it.type == add }.map { it.target }.toSet()
            context.getBeansOfType(EventSource::class.java).values.sortedBy { it.ordinal }
                .flatMap { it.getDirectEvents(EventSelector(entity)) }
                .filter { it.target !in storedAdds }
        }
        return (stored + sourced).sortedBy { it.timestamp }
    }

    /** The category that accepts the event: by the target's type, and by the member for an update. */
    fun getCategory(e: Event): EventCategory? {
        val categories = context.getBeansOfType(EventCategory::class.java).values
        val targetType = e.target.type
        return if (e.memberName == null) categories.firstOrNull { it is AddEntityCategory && it.entityType == targetType }
        else categories.firstOrNull { it is EntityMemberEventCategory && it.entityType == targetType && it.acceptedMemberName == e.memberName }
    }
}
