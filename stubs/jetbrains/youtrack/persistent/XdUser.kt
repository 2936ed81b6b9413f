// Stand-in of the host's API: the user entity.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.security.Permissions
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>() {
        fun findUser(login: String): XdUser? = filter { it.login eq login }.firstOrNull()
    }

    var login by xdStringProp()
    var fullName by xdStringProp()
    var useMarkdown by xdBooleanProp()
    var profile: XdUserProfile? by xdLink0_1(XdUserProfile)

    /** The visible name: the full name, else the login. */
    val visibleName: String get() = fullName?.takeIf { it.isNotEmpty() } ?: login ?: ""

    fun hasPermission(permission: Permission): Boolean = Permissions.has(entity, permission, null, false)

    fun hasPermissionInProject(permission: Permission, project: XdProject): Boolean =
            Permissions.has(entity, permission, project.entity, true)
}
