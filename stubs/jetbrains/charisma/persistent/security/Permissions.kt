// Stand-in of the host's API: permissions held as data (grants to a user, globally or in a project).
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/** One grant: [permission] to [user], in [project] or (no project) globally. */
class XdPermissionGrant(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPermissionGrant>()

    var permission by xdStringProp()
    var user: XdUser by xdLink1(XdUser)
    var project: XdProject? by xdLink0_1(XdProject)
}

object Permissions {
    /** Grants [permission] to [user] in [project], or globally when [project] is null. */
    @JvmStatic
    @JvmOverloads
    fun grant(user: XdUser, permission: Permission, project: XdProject? = null) {
        XdPermissionGrant.new {
            this.permission = permission.name
            this.user = user
            this.project = project
        }
    }

    /**
     * In a project: a global grant or one for that project. Without a project ([inProject] false):
     * a grant in any project or globally.
     */
    @JvmStatic
    fun has(user: Entity?, permission: Permission, project: Entity?, inProject: Boolean): Boolean {
        if (user == null) return false
        return XdPermissionGrant.filter { it.user eq XdUser(user) }.asSequence().any {
            it.permission == permission.name &&
                    (!inProject || it.project == null || it.project!!.entity == project)
        }
    }

    /** The permission an operation on an entity type needs, for the host's operation checks. */
    @JvmStatic
    fun permissionFor(entityType: String, operation: Operation): Permission? = when (entityType) {
        "IssueWorkItem" -> when (operation) {
            Operation.READ -> Permission.READ_WORK_ITEM
            Operation.UPDATE -> Permission.UPDATE_WORK_ITEM
            Operation.UPDATE_NOT_OWN -> Permission.UPDATE_NOT_OWN_WORK_ITEM
        }
        "Issue" -> if (operation == Operation.READ) Permission.READ_ISSUE else Permission.UPDATE_ISSUE
        else -> null
    }
}

fun Entity.hasPermission(permission: Permission): Boolean = Permissions.has(this, permission, null, false)

@JvmName("hasPermissionOf")
fun hasPermission(user: Entity, permission: Permission): Boolean = Permissions.has(user, permission, null, false)

fun Entity.hasPermissionInProject(permission: Permission, project: Entity): Boolean =
        Permissions.has(this, permission, project, true)

@JvmName("hasPermissionInProjectOf")
fun hasPermissionInProject(user: Entity, permission: Permission, project: Entity): Boolean =
        Permissions.has(user, permission, project, true)

/** Refuses with 403 when [access] is false. */
fun assertAccess(access: Boolean) {
    if (!access) throw ForbiddenException()
}
