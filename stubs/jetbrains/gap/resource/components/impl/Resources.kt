// Stand-in of the host's API: gap resources over one value, and the lookup of a property's sub-resource.
package jetbrains.gap.resource.components.impl

import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.Updatable
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.MetaDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.SubResourceFactory
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/** The sub-resource of property [name] of [entity], made by the resource factory its delegate declares. */
@Suppress("UNCHECKED_CAST")
fun subResourceOf(entity: Any, name: String): Any? {
    val property = entity::class.memberProperties.firstOrNull { it.name == name } as KProperty1<Any, Any?>?
        ?: throw NotFoundException("No property $name")
    property.isAccessible = true
    val delegate = property.getDelegate(entity) as? MetaDelegate<Any?>
    val meta = delegate?.metaData(property) ?: MetaData(name, null)
    return when (val factory = delegate?.resourceFactory) {
        is ChildEntitySequenceResourceFactory<*, *> -> (factory as ChildEntitySequenceResourceFactory<Any, DatabaseEntity>)
            .getSubResourceForEntity(entity, property as KMutableProperty1<Any, Collection<DatabaseEntity>>,
                meta as MetaData<Any, Collection<DatabaseEntity>>)
        is ReadOnlyResourceFactory<*, *> -> (factory as ReadOnlyResourceFactory<Any, Any?>)
            .getSubResourceForEntity(entity, property, meta.filter as ((Any, Any) -> Boolean)?)
        is SubResourceFactory -> factory.subResource(entity, property, meta as MetaData<Any, Any?>)
        else -> SingleValueResource(property.get(entity) ?: throw NotFoundException())
    }
}

/** One value: read (404 when it is not readable), updated from a request (403 when it can't be), and its sub-resources. */
open class SingleValueResource<T : Any>(val value: T) {
    @GET
    open fun get(): T {
        if ((value as? Secured)?.canAccess() == false) throw NotFoundException()
        return value
    }

    @POST
    open fun update(incoming: T): T {
        get()
        if ((value as? Secured)?.canUpdate() == false) throw ForbiddenException()
        (value as? Updatable)?.updateFrom(incoming as Entity)
        return value
    }

    @Path("{property}")
    open fun getSubResource(@PathParam("property") name: String): Any? = subResourceOf(get(), name)
}

/** A root resource of one entity with no id in its path. */
interface SingletonRootEntityResource<T : Any> {
    fun getBaseType(): KClass<out T>
    fun doGet(): T?

    @GET
    fun get(): T = SingleValueResource(doGet() ?: throw NotFoundException()).get()

    @POST
    fun update(incoming: T): T = SingleValueResource(doGet() ?: throw NotFoundException()).update(incoming)
}

/** Serves the sub-resources of the root entity's properties by their delegates. */
interface DelegateBasedSubResourceGetter<T : Any> {
    fun doGet(): T?

    @Path("{property}")
    fun getSubResource(@PathParam("property") name: String): Any? =
        SingleValueResource(doGet() ?: throw NotFoundException()).getSubResource(name)
}
