// Stand-in of the host's API: the legacy persistent-class registry, session access and entity creators.
package jetbrains.teamsys.dnq.runtime.util

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.store.StaticStoreContainer

object DnqUtils {
    private val instances = HashMap<String, BasePersistentClassImpl>()

    private val store: TransientEntityStoreImpl get() = StaticStoreContainer.store

    /** Registers the persistent class of an entity type; the class's Java parent gives the type's super type. */
    @JvmStatic
    fun setPersistentClassInstance(entityType: String, instance: BasePersistentClassImpl) {
        instances[entityType] = instance
        store.registerPersistentClassInstance(instance)
        val parent = instance.javaClass.superclass
        if (parent != BasePersistentClassImpl::class.java && BasePersistentClassImpl::class.java.isAssignableFrom(parent)) {
            TransientEntityStoreImpl.superTypes[entityType] = parent.simpleName.removeSuffix("Impl")
        }
    }

    /** The persistent class of the entity's own type (or of the nearest registered super type), else of the given type. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : BasePersistentClassImpl> getPersistentClassInstance(entity: Entity?, entityType: String): T {
        var type: String? = entity?.type
        while (type != null) {
            instances[type]?.let { return it as T }
            type = TransientEntityStoreImpl.superTypes[type]
        }
        return (instances[entityType] ?: throw IllegalStateException("No persistent class for $entityType")) as T
    }

    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession = store.threadSession

    @JvmStatic
    fun <T : Entity?> cast(entity: T, entityType: String): T = entity

    @JvmStatic
    fun toPersistentId(entity: Entity): EntityId = entity.id

    @JvmStatic
    fun fromPersistentId(id: EntityId): Entity = store.threadSession.getEntity(id)

    @JvmStatic
    fun getEntityCreator(entityType: String, queriedParams: Set<String>): QueryingEntityCreator =
        object : QueryingEntityCreator(entityType) {
            override fun query(): Iterable<Entity> = store.getAll(entityType)
            override fun created(entity: Entity) {}
        }

    /** Finds the first entity that query() gives, or creates one of the type and hands it to created(). */
    abstract class QueryingEntityCreator(val entityType: String) {
        abstract fun query(): Iterable<Entity>
        abstract fun created(entity: Entity)
        fun create(store: TransientEntityStore): Entity =
            query().firstOrNull() ?: store.threadSession!!.newEntity(entityType).also { created(it) }
    }
}
