// Stand-in of the host's API: a project field of a simple (single value) type.
package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

open class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdSimpleProjectCustomField>()
}
