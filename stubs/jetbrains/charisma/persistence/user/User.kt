// Stand-in of the host's API: the REST form of a user.
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class User : XdDatabaseEntity() {
    override val xdEntity: XdUser get() = entity.toXd()

    open val login: String? get() = xdEntity.login
    open val fullName: String? get() = xdEntity.fullName

    companion object {
        /** The stored user a request's user names. */
        fun find(user: User): User = user.find()
    }
}
