// Stand-in of the host's API: a notification watch rule, its flags kept as a bit mask.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.watchFolder.RuleType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp

class XdWatchRule(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWatchRule>()

    var mask by xdIntProp()

    operator fun get(type: RuleType): Boolean = mask and (1 shl type.ordinal) != 0

    operator fun set(type: RuleType, value: Boolean) {
        mask = if (value) mask or (1 shl type.ordinal) else mask and (1 shl type.ordinal).inv()
    }
}
