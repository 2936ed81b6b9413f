// Stand-in of the host's API: a user's general profile (time zone).
package jetbrains.charisma.persistence.user

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import org.joda.time.DateTimeZone

class GeneralUserProfile(private val user: Entity?) {
    /** The profile's time zone, else the application's default one. */
    val timeZone: DateTimeZone
        get() = user?.let { XdUser(it).profile?.timezoneId }
                ?.let { runCatching { DateTimeZone.forID(it) }.getOrNull() }
                ?: xdApplicationMetaData.timezone
}
