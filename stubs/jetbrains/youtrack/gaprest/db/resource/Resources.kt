// Stand-in of the host's API: gap sub-resources that list, create and delete stored entities.
package jetbrains.youtrack.gaprest.db.resource

import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.impl.SingleValueResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.MetaDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.isAccessible

/** Fills a new entity from a request; a refused request deletes it again, so no half-made entity stays. */
internal fun fillOrDrop(created: DatabaseEntity, incoming: DatabaseEntity) {
    try {
        created.updateFrom(incoming)
    } catch (e: Exception) {
        created.delete()
        throw e
    }
}

/** A factory of the sub-resource of one property of an entity. */
interface SubResourceFactory {
    fun subResource(parent: Any, property: KProperty1<Any, Any?>, meta: MetaData<Any, Any?>): Any?
}

/** The sub-resource of a to-one link: its value. */
open class ChildLinkResourceFactory : SubResourceFactory {
    override fun subResource(parent: Any, property: KProperty1<Any, Any?>, meta: MetaData<Any, Any?>): Any? =
        SingleValueResource(property.get(parent) ?: throw NotFoundException())
}

/** The sub-resource of an owned child entity: read, created or updated from a request, and deleted. */
open class ChildEntityResourceFactory : ChildLinkResourceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun subResource(parent: Any, property: KProperty1<Any, Any?>, meta: MetaData<Any, Any?>): Any? =
        ChildEntityResource(parent, property as KMutableProperty1<Any, DatabaseEntity?>)
}

open class ChildEntityResource(val parent: Any, val property: KMutableProperty1<Any, DatabaseEntity?>) {
    @GET
    open fun get(): DatabaseEntity = property.get(parent) ?: throw NotFoundException()

    /** Updates the child, or creates it (a new stored entity of the property's type) while there is none. */
    @POST
    open fun update(incoming: DatabaseEntity): DatabaseEntity {
        assertUpdateAccess()
        property.get(parent)?.let { current ->
            if ((current as? Secured)?.canUpdate() == false) throw ForbiddenException()
            current.updateFrom(incoming)
            return current
        }
        @Suppress("UNCHECKED_CAST")
        val created = XodusDatabase.newEntity(property.returnType.classifier as KClass<DatabaseEntity>)
        fillOrDrop(created, incoming)
        property.set(parent, created)
        return created
    }

    @DELETE
    open fun delete() {
        assertUpdateAccess()
        property.set(parent, null)
    }

    private fun assertUpdateAccess() {
        if ((parent as? Secured)?.canUpdate() == false) throw ForbiddenException()
    }
}

/** Makes the resource of a collection property of child entities. */
abstract class ChildEntitySequenceResourceFactory<P : Any, T : DatabaseEntity>(val targetType: Class<T>) {
    abstract fun getSubResourceForEntity(parent: P, property: KMutableProperty1<P, Collection<T>>, meta: MetaData<P, Collection<T>>): Any
}

/** The items of a collection property: listed (readable ones), created, read and deleted by id through the store. */
open class XodusChildEntitySequenceResource<P : Any, T : DatabaseEntity>(
    val parent: P,
    val property: KMutableProperty1<P, Collection<T>>,
    val meta: MetaData<P, Collection<T>>,
    val targetType: Class<T>
) {
    private fun readable(item: T) = meta.filter?.invoke(parent, item) ?: ((item as? Secured)?.canAccess() ?: true)

    @GET
    open fun get(): List<T> {
        assertAccess()
        return property.get(parent).filter { readable(it) }
    }

    @GET
    @Path("{id}")
    open fun get(@PathParam("id") id: String): T {
        assertAccess()
        return property.get(parent).firstOrNull { it.getId() == id && readable(it) } ?: throw NotFoundException()
    }

    @POST
    open fun create(entity: T): T {
        assertAccess()
        assertUpdateAccess()
        return doCreate(entity)
    }

    /** A new stored entity of the item type, filled from the request and added to the collection. */
    open fun doCreate(entity: T): T {
        val created = XodusDatabase.newEntity(targetType.kotlin)
        fillOrDrop(created, entity)
        delegate().add(parent, property, created)
        return created
    }

    /** Updates an item from a request; 403 when the item can't be updated. */
    @POST
    @Path("{id}")
    open fun update(@PathParam("id") id: String, entity: T): T {
        val item = get(id)
        assertUpdateAccess()
        if ((item as? Secured)?.canUpdate() == false) throw ForbiddenException()
        item.updateFrom(entity)
        return item
    }

    @DELETE
    @Path("{id}")
    open fun delete(@PathParam("id") id: String) {
        val item = get(id)
        assertUpdateAccess()
        if ((item as? Secured)?.canUpdate() == false) throw ForbiddenException()
        item.delete()
    }

    @Suppress("UNCHECKED_CAST")
    private fun delegate(): MetaDelegate<Any?> {
        property.isAccessible = true
        return property.getDelegate(parent) as MetaDelegate<Any?>
    }

    open fun assertAccess() {
        if ((parent as? Secured)?.canAccess() == false) throw NotFoundException()
    }

    open fun assertUpdateAccess() {
        if ((parent as? Secured)?.canUpdate() == false) throw ForbiddenException()
    }
}

/** All stored entities of a legacy persistent class's type, as gap class [types].second. */
open class XodusRootEntitySequenceResource<T : DatabaseEntity, M : BasePersistentClassImpl>(
    val store: TransientEntityStore,
    val types: Pair<Class<M>, Class<T>>
) {
    private val restType get() = types.second.kotlin

    @GET
    open fun get(): List<T> {
        assertAccess()
        return store.threadSession!!.getAll(XodusDatabase.getName(types.first.kotlin))
            .map { XodusDatabase.wrap(restType, it) }
            .filter { (it as? Secured)?.canAccess() ?: true }
    }

    @GET
    @Path("{id}")
    open fun get(@PathParam("id") id: String): T = get().firstOrNull { it.getId() == id } ?: throw NotFoundException()

    @POST
    open fun create(entity: T): T {
        assertUpdateAccess()
        return XodusDatabase.newEntity(restType).also { fillOrDrop(it, entity) }
    }

    @POST
    @Path("{id}")
    open fun update(@PathParam("id") id: String, entity: T): T {
        assertUpdateAccess()
        return get(id).also { it.updateFrom(entity) }
    }

    @DELETE
    @Path("{id}")
    open fun delete(@PathParam("id") id: String) {
        assertUpdateAccess()
        get(id).delete()
    }

    open fun assertAccess() {}

    open fun assertUpdateAccess() {}
}
