// Stand-in of the host's API: the typed entity wrapper, entity types and their registry.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.store.StaticStoreContainer
import kotlinx.dnq.store.StoreContainer
import jetbrains.exodus.entitystore.EntityIterableImpl
import kotlin.reflect.full.companionObjectInstance

open class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val isNew: Boolean get() = (entity as TransientEntity).isNew
    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    open fun beforeFlush() {}
    open fun constructor() {}
    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.id})"
}

abstract class XdEntityType<out T : XdEntity>(private val entityTypeName: String? = null, val storeContainer: StoreContainer = StaticStoreContainer) {
    @Suppress("UNCHECKED_CAST")
    val xdClass: Class<out T> get() = javaClass.enclosingClass as Class<out T>

    open val entityType: String by lazy { entityTypeName ?: xdClass.simpleName.removePrefix("Xd") }

    init {
        XdModel.register(this)
    }

    /**
     * Creates the entity in StaticStoreContainer's store and ignores storeContainer; all() does
     * the same. Xodus-DNQ instead creates and queries through the type's own storeContainer.
     */
    open fun new(init: @UnsafeVariance T.() -> Unit = {}): T {
        val entity = StaticStoreContainer.store.newEntity(entityType)
        return wrap(entity).apply { constructor(); init() }
    }

    fun wrap(entity: Entity): T = xdClass.getConstructor(Entity::class.java).newInstance(entity)

    fun all(): XdQuery<T> = XdQueryImpl(EntityIterableImpl { StaticStoreContainer.store.getAll(entityType) }, this)
}

abstract class XdNaturalEntityType<out T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer = StaticStoreContainer) :
    XdEntityType<T>(entityType, storeContainer)

/** The known entity types by name; each type's super type comes from its Xd class's parent. */
object XdModel {
    private val types = HashMap<String, XdEntityType<*>>()
    private val pending = ArrayList<XdEntityType<*>>()

    fun register(type: XdEntityType<*>) { pending += type }

    private fun resolvePending() {
        while (pending.isNotEmpty()) {
            val type = pending.removeAt(0)
            types[type.entityType] = type
            val parent = type.xdClass.superclass.kotlin.companionObjectInstance as? XdEntityType<*>
            if (parent != null && parent.entityType != type.entityType) {
                TransientEntityStoreImpl.superTypes.putIfAbsent(type.entityType, parent.entityType)
            }
        }
    }

    /** Loads the companion of each given Xd class, so its type is known before an entity of it is wrapped. */
    fun registerClasses(classes: Iterable<Class<*>>) {
        classes.forEach { it.kotlin.companionObjectInstance }
        resolvePending()
    }

    operator fun get(entityType: String): XdEntityType<*>? {
        resolvePending()
        var t: String? = entityType
        while (t != null) {
            types[t]?.let { return it }
            t = TransientEntityStoreImpl.superTypes[t]
        }
        return null
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T =
    (XdModel[type] ?: throw IllegalStateException("No entity type $type")).wrap(this) as T

/** Runs the before-flush triggers of the changed entities: their persistent class's, then their typed entity's. */
object BeforeFlushTriggers : com.jetbrains.teamsys.dnq.database.FlushListener {
    override fun beforeFlush(changes: List<jetbrains.exodus.database.TransientEntityChange>) {
        for (change in changes) {
            val e = change.transientEntity
            val legacy = try {
                jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance<com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl>(e, e.type)
            } catch (ex: IllegalStateException) {
                null
            }
            legacy?.executeBeforeFlushTrigger(e)
            XdModel[e.type]?.wrap(e)?.beforeFlush()
        }
        changes.forEach { assertUnique(it.transientEntity) }
    }

    /** A value of a property declared unique may be held by one entity of the type only. */
    private fun assertUnique(e: jetbrains.exodus.database.TransientEntity) {
        val xd = (if (e.isRemoved) null else XdModel[e.type]?.wrap(e)) ?: return
        val fields = generateSequence<Class<*>>(xd.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        for (field in fields.filter { it.name.endsWith("\$delegate") }) {
            field.isAccessible = true
            val delegate = field.get(xd) as? XdPropertyDelegate<*, *> ?: continue
            if (!delegate.unique) continue
            val name = delegate.dbName ?: field.name.removeSuffix("\$delegate")
            val value = e.getProperty(name) ?: continue
            if (StaticStoreContainer.store.getAll(e.type).any { it != e && it.getProperty(name) == value }) {
                throw jetbrains.exodus.database.exceptions.ConstraintsValidationException(
                    jetbrains.exodus.database.exceptions.DataIntegrityViolationException("${e.type}.$name \"$value\" is not unique", e))
            }
        }
    }
}
