// Stand-in of the host's API: the old REST's answers for missing and deleted entities.
package jetbrains.charisma.smartadmin.rest

import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel

object ResponseUtil {
    /** 404 when [value] is missing (and [throwIfMissing]); false instead otherwise. */
    @JvmStatic
    fun assertExist(kind: String, value: Any?, id: String, throwIfMissing: Boolean): Boolean {
        if (value == null && throwIfMissing) throw NotFoundException("$kind $id not found")
        return value != null
    }

    /** Deletes the entity (through its Xd type when it has one) and answers 200. */
    @JvmStatic
    fun deleted(entity: Entity): Response {
        val xdType = XdModel[entity.type]
        if (xdType != null) xdType.wrap(entity).delete() else entity.delete()
        return Response.ok().build()
    }
}
