// Stand-in of the host's API: the old REST's check of the logged-in user's permission in a project.
package jetbrains.charisma.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Permission

object HasPermissionSecurityConstraint {
    @JvmStatic
    fun check(permission: Permission, project: Entity) {
        if (!loggedInUser.hasPermissionInProject(permission, project)) {
            throw ForbiddenException("You have no permission $permission in the project.")
        }
    }
}
