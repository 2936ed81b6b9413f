// Stand-in of the host's API: acting temporarily on behalf of another user.
package jetbrains.mps.webr.userManagement.runtime

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity

open class PrincipalManager {
    open fun setTemporaryServerPrincipal(user: Entity?) = CurrentUserProvider.setTemporaryPrincipal(user)

    open fun unsetTemporaryServerPrincipal() = CurrentUserProvider.setTemporaryPrincipal(null)
}
