// Stand-in of the host's API: the event producer. On each flush it records the changes of entity types that have
// a change handler as event entities, and hands removals to the event handlers.
package jetbrains.youtrack.event.persistent

import com.jetbrains.teamsys.dnq.database.FlushListener
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventTypeImpl
import org.springframework.context.ApplicationContext

class EventProducerImpl(private val context: ApplicationContext, private val store: TransientEntityStore) : FlushListener {
    /** The slots a removal handler fills; each read of [next] takes a new slot. */
    class RingBufferTxn {
        class Slot {
            var value: EntityRemovedDTO? = null
                private set

            fun set(value: EntityRemovedDTO) {
                this.value = value
            }
        }

        private val slots = ArrayList<Slot>()
        val next: Slot get() = Slot().also { slots.add(it) }
        val published: List<EntityRemovedDTO> get() = slots.mapNotNull { it.value }
    }

    /** What the removal handlers emitted, oldest first (kept in memory). */
    val removedEvents: MutableList<EntityRemovedDTO> = ArrayList()

    @Suppress("UNCHECKED_CAST")
    private val changeHandlers: Collection<AbstractChangeHandler<Entity>>
        get() = context.getBeansOfType(AbstractChangeHandler::class.java).values as Collection<AbstractChangeHandler<Entity>>

    override fun beforeFlush(changes: List<TransientEntityChange>) {
        if (suspended.get()) return
        val handlers = changeHandlers
        val session = store.threadSession ?: return
        val data = InMemoryTransactionEventsData(loggedInUserOrNull, session.transientChangesTracker, System.currentTimeMillis())
        for (change in changes) {
            val item = change.transientEntity
            val handler = handlers.firstOrNull { it.getTypeName() == item.type } ?: continue
            if (change.changeType == EntityChangeType.REMOVE || handler.isDeleted(item)) {
                removed(item, data)
                continue
            }
            if (handler.isIgnored(item)) continue
            val author = data.author
            if (change.changeType == EntityChangeType.ADD || handler.isNew(item)) {
                newEvent(EventTypeImpl.ADD, item, handler, data)
                if (author != null) handler.setCreationTime(item, author, data.timestamp)
                continue
            }
            var updated = false
            for (p in change.changedProperties - handler.getIgnoredProps()) {
                newEvent(EventTypeImpl.UPDATE, item, handler, data).apply {
                    setProperty("memberName", p)
                    // A changed member may be a blob (text), read as such when it is no property.
                    (item.getPropertyOldValue(p) ?: (item as TransientEntityImpl).getOldBlob(p))?.let { setProperty("oldValue", it) }
                    (item.getProperty(p) ?: item.getBlobString(p))?.let { setProperty("newValue", it) }
                }
                updated = true
            }
            for (l in change.changedLinks - handler.getIgnoredLinks()) {
                newEvent(EventTypeImpl.UPDATE, item, handler, data).apply {
                    setProperty("memberName", l)
                    item.getAddedLinks(l).forEach { addLink("added", it) }
                    item.getRemovedLinks(l).forEach { addLink("removed", it) }
                }
                updated = true
            }
            if (updated && author != null) handler.setUpdatingTime(item, author, data.timestamp)
        }
    }

    private fun newEvent(type: EventTypeImpl, item: Entity, handler: AbstractChangeHandler<Entity>, data: InMemoryTransactionEventsData): Entity {
        val event = store.threadSession!!.newEntity(XdAbstractEvent.entityType)
        event.setProperty("timestamp", data.timestamp)
        event.setProperty("targetType", item.type)
        event.setProperty("targetId", item.toIdString())
        event.setLink("type", type.get())
        event.setLink("author", data.author)
        event.setLink(AbstractPersistentEventImpl.getTargetAssociationName(item.type), item)
        handler.setIssue(item, event)
        return event
    }

    /** Offers each stored "add" event of the removed entity to the event handlers, and keeps what they emit. */
    private fun removed(item: TransientEntity, data: InMemoryTransactionEventsData) {
        val addEvents = store.threadSession!!.getAll(XdAbstractEvent.entityType).filter {
            it.getProperty("targetId") == item.toIdString() && it.getLink("type") == EventTypeImpl.ADD.get()
        }
        val txn = RingBufferTxn()
        for (handler in context.getBeansOfType(EventHandler::class.java).values) {
            val method = handler.javaClass.methods.firstOrNull { it.name == "handleRemovedEvent" && it.parameterCount == 3 } ?: continue
            addEvents.forEach { method.invoke(handler, txn, it, data) }
        }
        removedEvents += txn.published
    }

    companion object {
        private val suspended = ThreadLocal.withInitial { false }

        /** Runs the block with no events recorded on this thread (as the host does while migrating). */
        fun <T> withoutEvents(block: () -> T): T {
            val was = suspended.get()
            suspended.set(true)
            try {
                return block()
            } finally {
                suspended.set(was)
            }
        }
    }
}
