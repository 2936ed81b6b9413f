// Stand-in of the host's API: gap REST entities over Xd entities, and their helpers.
package jetbrains.youtrack.gaprest.db.util

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable as queryAsIterable
import kotlin.reflect.KMutableProperty1

abstract class XdDatabaseEntity : DatabaseEntity() {
    abstract val xdEntity: XdEntity

    override fun delete() { xdEntity.delete() }
}

/** The stored entity a request's entity names (by its id), wrapped anew; 400 when there is none. */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> T.find(): T {
    if (!isDetached) return XodusDatabase.wrap(this::class, entity) as T
    val id = getId() ?: throw BadRequestException("${javaClass.simpleName} without id")
    return XodusDatabase.findById(this::class, id) as T? ?: throw BadRequestException("No ${javaClass.simpleName} with id $id")
}

/** Copies a link property, the request's value resolved to the stored entity. */
fun <T : Entity, V : DatabaseEntity?> T.applyLink(that: Entity, property: KMutableProperty1<T, V>) {
    @Suppress("UNCHECKED_CAST")
    apply(that, property) { property.get(it)?.find() as V }
}

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = queryAsIterable()
