/*
 * Registers the time-tracking activity under the name "timetracking", giving each user a
 * `TimeTrackingUserActivity` bound to that user's entity.
 */
package jetbrains.youtrack.timetracking.plugin

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.profile.UserActivity
import jetbrains.charisma.persistence.user.profile.UserActivityPlugin

import org.springframework.stereotype.Service

@Service
class TimeTrackingUserActivityPlugin : UserActivityPlugin {

    /**
     * This never returns null, even though the signature allows it.
     */
    override fun get(resource: User): UserActivity? {
        return TimeTrackingUserActivity(resource.entity)
    }

    override fun getName(): String {
        return "timetracking"
    }

}
