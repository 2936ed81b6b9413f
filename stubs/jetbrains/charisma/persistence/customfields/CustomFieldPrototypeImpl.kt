// Stand-in of the host's API: the legacy class of custom field prototypes (an issue's value).
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.entitystore.Entity

open class CustomFieldPrototypeImpl : AbstractCustomFieldPrototypeImpl() {
    fun getValue(issue: Entity, prototype: Entity): Any? =
            (getType(prototype) as SimpleCustomFieldType<*, *>).getValue(issue, prototype)
}
