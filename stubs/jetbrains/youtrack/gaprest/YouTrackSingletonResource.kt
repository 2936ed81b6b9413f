// Stand-in of the host's API: a REST resource over one stored entity, made into a gap class on each read.
package jetbrains.youtrack.gaprest

import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.Updatable
import jetbrains.gap.resource.components.impl.subResourceOf
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass

abstract class YouTrackSingletonResource<T : Any>(val type: KClass<T>) {
    abstract fun getValue(): Entity

    private fun value(): T = XodusDatabase.wrap(type, getValue())

    @GET
    open fun get(): T = value().also { if ((it as? Secured)?.canAccess() == false) throw NotFoundException() }

    @POST
    open fun update(incoming: T): T {
        val value = get()
        if ((value as? Secured)?.canUpdate() == false) throw ForbiddenException()
        (value as? Updatable)?.updateFrom(incoming as jetbrains.gap.resource.Entity)
        return value
    }

    @Path("{property}")
    open fun getSubResource(@PathParam("property") name: String): Any? = subResourceOf(get(), name)
}
