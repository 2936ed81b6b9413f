// Stand-in of the host's API: user profile and activity plug-in points.
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User

interface UserProfile {
    val id: String
}

interface UserActivity {
    val id: String
}

interface UserActivityPlugin {
    fun get(resource: User): UserActivity?
    fun getName(): String
}
