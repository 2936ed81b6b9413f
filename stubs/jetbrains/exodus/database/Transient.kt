// Stand-in of the host's API: the transient (session) side of the entity store.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.QueryEngine
import jetbrains.exodus.query.metadata.ModelMetaData

interface TransientEntity : Entity {
    val isNew: Boolean
    val isRemoved: Boolean
    fun hasChanges(): Boolean
    fun hasChanges(property: String): Boolean
    fun hasChangesExcepting(properties: Array<String>): Boolean
    fun getPropertyOldValue(name: String): Comparable<*>?
    fun getAddedLinks(name: String): EntityIterable
    fun getRemovedLinks(name: String): EntityIterable
}

enum class EntityChangeType { ADD, UPDATE, REMOVE }

class TransientEntityChange(
    val transientEntity: TransientEntity,
    val changeType: EntityChangeType,
    val changedProperties: Set<String>,
    val changedLinks: Set<String>
)

interface TransientChangesTracker {
    val changedEntities: Set<TransientEntity>
    val affectedEntityTypes: Set<String>
    val changesDescription: Set<TransientEntityChange>
    fun isNew(entity: TransientEntity): Boolean
    fun isRemoved(entity: TransientEntity): Boolean
}

interface TransientStoreSession {
    val store: TransientEntityStore
    val transientChangesTracker: TransientChangesTracker
    val isOpened: Boolean
    fun newEntity(entityType: String): Entity
    fun getEntity(id: EntityId): Entity
    fun getAll(entityType: String): EntityIterable
    fun flush()
    fun revert()
}

interface TransientEntityStore {
    val threadSession: TransientStoreSession?
    val queryEngine: QueryEngine
    val modelMetaData: ModelMetaData
    fun beginSession(): TransientStoreSession
    fun <T> transactional(block: (TransientStoreSession) -> T): T
}
