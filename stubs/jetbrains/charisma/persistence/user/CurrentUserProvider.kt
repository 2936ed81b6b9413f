// Stand-in of the host's API: the logged-in user holder (bean "currentUser").
package jetbrains.charisma.persistence.user

import jetbrains.exodus.entitystore.Entity

open class CurrentUserProvider {
    /** The temporary principal of this thread if one is set, else the logged-in user. */
    open fun get(): Entity? = current()

    val generalProfile: GeneralUserProfile get() = GeneralUserProfile(get())

    companion object {
        @Volatile
        private var loggedIn: Entity? = null
        private val temporary = ThreadLocal<Entity?>()

        /** Sets the logged-in user (null logs out). */
        @JvmStatic
        fun setLoggedInUser(user: Entity?) {
            loggedIn = user
        }

        @JvmStatic
        fun current(): Entity? = temporary.get() ?: loggedIn

        @JvmStatic
        fun setTemporaryPrincipal(user: Entity?) = temporary.set(user)
    }
}
