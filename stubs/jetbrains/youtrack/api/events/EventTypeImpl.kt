// Stand-in of the host's API: the event types, each kept as one entity of type "EventType".
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.store.StaticStoreContainer

enum class EventTypeImpl {
    ADD, UPDATE, REMOVE;

    /** The entity of this type in the store, made on first use. */
    fun get(): Entity {
        val session = StaticStoreContainer.store.threadSession
        return session.getAll(ENTITY_TYPE).firstOrNull { it.getProperty("name") == name }
            ?: session.newEntity(ENTITY_TYPE).also { it.setProperty("name", name) }
    }

    companion object {
        const val ENTITY_TYPE = "EventType"
    }
}
