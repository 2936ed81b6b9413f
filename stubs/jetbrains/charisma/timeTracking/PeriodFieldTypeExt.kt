// Stand-in of the host's API: what the host asks of the period custom field type.
package jetbrains.charisma.timeTracking

import jetbrains.exodus.entitystore.Entity

interface PeriodFieldTypeExt {
    fun getValueInMinutes(issue: Entity, prototype: Entity): Int?
    fun setValueInMinutes(issue: Entity, prototype: Entity, minutes: Int?)
}
