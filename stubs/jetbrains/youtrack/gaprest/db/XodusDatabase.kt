// Stand-in of the host's API: makes gap REST classes on stored entities, finds and creates them.
package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.findEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties

object XodusDatabase {
    fun <T : Any> wrap(type: Class<T>, entity: Entity): T = wrap(type.kotlin, entity)

    /** A DatabaseEntity is made empty and given the entity; another class is made by its (Entity) constructor. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> wrap(type: KClass<T>, entity: Entity): T {
        if (type.isSubclassOf(DatabaseEntity::class)) {
            return type.createInstance().also { (it as DatabaseEntity).entity = entity }
        }
        val constructor = type.java.constructors.firstOrNull {
            it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(entity.javaClass)
        } ?: throw IllegalArgumentException("Can't wrap an entity as ${type.simpleName}")
        return constructor.newInstance(entity) as T
    }

    /** The Xd entity type a REST class wraps: the type of its `xdEntity`. */
    fun xdType(type: KClass<*>): XdEntityType<XdEntity>? {
        val xdClass = type.memberProperties.firstOrNull { it.name == "xdEntity" }?.returnType?.classifier as? KClass<*>
        @Suppress("UNCHECKED_CAST")
        return xdClass?.companionObjectInstance as? XdEntityType<XdEntity>
    }

    /** The store's entity type of a REST class, of an Xd class or of a legacy persistent class (`XxxImpl`). */
    fun getName(type: KClass<*>): String {
        xdType(type)?.let { return it.entityType }
        (type.companionObjectInstance as? XdEntityType<*>)?.let { return it.entityType }
        val mpsClass = type.memberProperties.firstOrNull { it.name == "mpsClass" }?.returnType?.classifier as? KClass<*>
        return (mpsClass ?: type).simpleName!!.removeSuffix("Impl")
    }

    /** Creates a stored entity for a REST class (through its Xd type when it has one) and wraps it. */
    fun <T : Any> newEntity(type: KClass<T>): T {
        val entity = xdType(type)?.new {}?.entity ?: transientEntityStore.threadSession!!.newEntity(getName(type))
        return wrap(type, entity)
    }

    /** The stored entity of the given id and of the class's type, wrapped; null when there is none. */
    fun <T : Any> findById(type: KClass<T>, id: String): T? {
        val entity = findEntity(id)?.takeUnless { (it as? TransientEntity)?.isRemoved == true } ?: return null
        val name = getName(type)
        val store = transientEntityStore as? TransientEntityStoreImpl
        val fits = entity.type == name || store?.isOfType(entity.type, name) == true
        return if (fits) wrap(type, entity) else null
    }
}
