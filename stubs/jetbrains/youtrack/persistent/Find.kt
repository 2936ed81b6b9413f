// Stand-in of the host's API: an entity of a type by its id string.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.StaticStoreContainer

/** The entity whose id string ("typeId-localId") is [id], else null. */
fun findEntity(id: String): Entity? {
    val parts = id.split("-")
    if (parts.size != 2) return null
    val typeId = parts[0].toIntOrNull() ?: return null
    val localId = parts[1].toLongOrNull() ?: return null
    return runCatching { DnqUtils.getCurrentTransientSession().getEntity(PersistentEntityId(typeId, localId)) }.getOrNull()
}

/** The entity of this type with the id; throws when there is none. */
fun <T : XdEntity> XdEntityType<T>.find(id: String): T {
    val entity = findEntity(id)?.takeIf { StaticStoreContainer.store.isOfType(it.type, entityType) } ?: throw IllegalArgumentException("No $entityType with id $id")
    return wrap(entity)
}
