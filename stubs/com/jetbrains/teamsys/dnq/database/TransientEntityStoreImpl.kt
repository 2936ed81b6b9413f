// Stand-in of the host's API: the one in-memory entity store, its sessions (one per thread) and flush.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientChangesTracker
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableImpl
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.query.QueryEngine
import jetbrains.exodus.query.metadata.ModelMetaData

/** What flush calls back: the triggers of changed entities and the entity listeners. */
interface FlushListener {
    fun beforeFlush(changes: List<TransientEntityChange>) {}
    fun beforeConstraints(change: TransientEntityChange) {}
    fun afterConstraints(change: TransientEntityChange) {}
}

class TransientEntityStoreImpl : TransientEntityStore {
    private val entities = LinkedHashMap<EntityId, TransientEntityImpl>()
    private val typeIds = LinkedHashMap<String, Int>()
    private var nextLocalId = 0L
    val flushListeners = ArrayList<FlushListener>()
    private val persistentClasses = HashMap<Class<*>, Any>()
    private val sessions = ThreadLocal<SessionImpl>()

    companion object {
        /** entity type -> its super type, from the persistent classes and the Xd entity types. */
        val superTypes = HashMap<String, String>()
    }

    override val modelMetaData = ModelMetaData()
    override val queryEngine = QueryEngine { getAll(it) }

    /**
     * Unlike the DNQ store, whose thread session is null outside a transaction, this getter opens
     * a session for the thread on first use and keeps it.
     */
    override val threadSession: TransientStoreSession get() = sessions.get() ?: beginSession()

    override fun beginSession(): TransientStoreSession = SessionImpl().also { sessions.set(it) }

    /**
     * If block throws, flush is skipped and its changes stay in the thread's session, where the
     * DNQ store aborts the transaction.
     */
    override fun <T> transactional(block: (TransientStoreSession) -> T): T {
        val session = threadSession
        return block(session).also { session.flush() }
    }

    val session: SessionImpl get() = threadSession as SessionImpl

    private val committedReads = ThreadLocal.withInitial { false }
    /** Whether this thread reads the values as the last flush kept them, as a new transaction would. */
    val readCommitted: Boolean get() = committedReads.get()

    fun <T> inNewTransaction(block: () -> T): T {
        val outer = committedReads.get()
        committedReads.set(true)
        try {
            return block()
        } finally {
            committedReads.set(outer)
        }
    }

    fun getCachedPersistentClassInstance(cls: Class<*>): Any? = persistentClasses[cls]
    fun registerPersistentClassInstance(instance: Any) { persistentClasses[instance.javaClass] = instance }

    fun isOfType(type: String, base: String): Boolean {
        var t: String? = type
        while (t != null) {
            if (t == base) return true
            t = superTypes[t]
        }
        return false
    }

    fun getAll(type: String): List<Entity> = entities.values.filter { !it.isRemoved && isOfType(it.type, type) }

    fun getEntity(id: EntityId): TransientEntityImpl? = entities[id]

    fun newEntity(type: String): TransientEntityImpl {
        val typeId = typeIds.getOrPut(type) { typeIds.size }
        val e = TransientEntityImpl(this, PersistentEntityId(typeId, nextLocalId++), type)
        entities[e.id] = e
        session.record(e).isNew = true
        return e
    }

    internal fun forget(e: TransientEntityImpl) { entities.remove(e.id) }

    /** Changes of one entity since the last flush: the values it had before, and whether it is new or removed. */
    class ChangeRecord(val entity: TransientEntityImpl) {
        var isNew = false
        var isRemoved = false
        val oldProperties = HashMap<String, Comparable<*>?>()
        val oldBlobs = HashMap<String, String?>()
        val oldLinks = HashMap<String, Set<Entity>>()
        val changed get() = !(isNew && isRemoved) &&
            (isNew || isRemoved || oldProperties.isNotEmpty() || oldBlobs.isNotEmpty() || changedLinks.isNotEmpty())
        val changedProperties: Set<String>
            get() = oldProperties.filter { it.value != entity.properties[it.key] }.keys +
                oldBlobs.filter { it.value != entity.blobs[it.key] }.keys
        val changedLinks: Set<String>
            get() = oldLinks.filter { it.value != (entity.links[it.key] ?: emptySet<Entity>()) }.keys
        val changeType get() = if (isNew) EntityChangeType.ADD else if (isRemoved) EntityChangeType.REMOVE else EntityChangeType.UPDATE
        fun toChange() = TransientEntityChange(entity, changeType, changedProperties, changedLinks)
    }

    inner class SessionImpl : TransientStoreSession, TransientChangesTracker {
        val records = LinkedHashMap<TransientEntityImpl, ChangeRecord>()
        private var flushing = false
        /** Jobs the transaction starts: they run once its changes are kept, each on its own (a revert drops them). */
        val afterCommit = ArrayList<() -> Unit>()

        override val store: TransientEntityStore get() = this@TransientEntityStoreImpl
        override val transientChangesTracker: TransientChangesTracker get() = this
        /**
         * Always open here: the session has no commit or abort that ends it, and flush leaves it
         * in place for the thread's next changes.
         */
        override val isOpened get() = true

        fun record(e: TransientEntityImpl): ChangeRecord = records.getOrPut(e) { ChangeRecord(e) }

        override val changedEntities: Set<TransientEntity> get() = records.values.filter { it.changed }.map { it.entity }.toSet()
        override val affectedEntityTypes: Set<String>
            get() = changedEntities.flatMap { e -> generateSequence(e.type) { superTypes[it] }.toList() }.toSet()
        override val changesDescription: Set<TransientEntityChange> get() = records.values.filter { it.changed }.map { it.toChange() }.toSet()
        override fun isNew(entity: TransientEntity) = records[entity]?.isNew ?: false
        override fun isRemoved(entity: TransientEntity) = records[entity]?.isRemoved ?: false

        override fun newEntity(entityType: String): Entity = this@TransientEntityStoreImpl.newEntity(entityType)
        override fun getEntity(id: EntityId): Entity = entities[id] ?: throw IllegalArgumentException("No entity $id")
        override fun getAll(entityType: String): EntityIterable = EntityIterableImpl { this@TransientEntityStoreImpl.getAll(entityType) }

        /**
         * Runs the before-flush triggers, then the listeners before and after the constraints, each
         * round taking the entities that the previous one changed; then the changes are kept. A
         * constraint exception reverts the session's changes and is rethrown.
         */
        override fun flush() {
            if (flushing) return
            flushing = true
            try {
                val triggered = HashSet<TransientEntityImpl>()
                while (true) {
                    val round = records.values.filter { it.changed && it.entity !in triggered }
                    if (round.isEmpty()) break
                    triggered += round.map { it.entity }
                    val changes = round.map { it.toChange() }
                    flushListeners.forEach { it.beforeFlush(changes) }
                    changes.forEach { c -> flushListeners.forEach { it.beforeConstraints(c) } }
                }
                // No constraint is checked between the two listener passes, while the DNQ store
                // checks required properties, links and uniqueness at flush; here only an
                // exception thrown by a listener leads to the revert.
                records.values.filter { it.changed }.map { it.toChange() }
                    .forEach { c -> flushListeners.forEach { it.afterConstraints(c) } }
                commit()
            } catch (e: RuntimeException) {
                revert()
                throw e
            } finally {
                flushing = false
            }
            while (afterCommit.isNotEmpty()) afterCommit.removeAt(0)()
        }

        /**
         * Nothing is written anywhere: the values already sit in the entities' maps, so keeping
         * them only forgets removed entities and drops the records, where the DNQ store writes the
         * changes to Xodus.
         */
        private fun commit() {
            records.values.filter { it.isRemoved }.forEach { forget(it.entity) }
            records.clear()
        }

        override fun revert() {
            afterCommit.clear()
            for (r in records.values.toList().asReversed()) {
                if (r.isNew) { forget(r.entity); continue }
                r.entity.removed = false
                r.oldProperties.forEach { (k, v) -> if (v == null) r.entity.properties.remove(k) else r.entity.properties[k] = v }
                r.oldBlobs.forEach { (k, v) -> if (v == null) r.entity.blobs.remove(k) else r.entity.blobs[k] = v }
                r.oldLinks.forEach { (k, v) -> r.entity.links[k] = LinkedHashSet(v) }
            }
            records.clear()
        }
    }
}
