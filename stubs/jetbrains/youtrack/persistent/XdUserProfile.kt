// Stand-in of the host's API: a user's general profile (time zone).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>()

    var timezoneId by xdStringProp()
}
