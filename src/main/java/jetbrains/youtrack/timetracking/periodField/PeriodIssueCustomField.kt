/*
 * Exposes an issue's period custom field as one nullable PeriodValue. Reads and writes go through
 * a property delegate that passes the issue entity and the field's entity to periodFieldType. Both
 * issue and projectCustomField, including its field, must be set before the value is touched, or
 * the !! checks throw.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.common.SecuredIssueCustomField
import jetbrains.charisma.customfields.common.SingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import kotlin.reflect.KProperty

open class PeriodIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : SecuredIssueCustomField(issue, pcf), SingleValueIssueCustomField<PeriodValue> {
    override var value: PeriodValue? by nullableDelegate {
        object : PropertyDelegate<PeriodIssueCustomField, PeriodValue>()  {
            /**
             * Returns null when nothing is stored. Otherwise it wraps the stored period in a new
             * PeriodValue on every read.
             */
            override fun getValue(thisRef: PeriodIssueCustomField, property: KProperty<*>): PeriodValue? {
                val entity = issue!!.entity
                val field = projectCustomField!!.field!!
                return (periodFieldType.getValue(entity, field.entity))?.let { PeriodValue(it) }
            }

            override fun setValue(thisRef: PeriodIssueCustomField, property: KProperty<*>, value: PeriodValue?) {
                // checkNotEmptyValue runs before anything is written. A null value then stores
                // null through value?.getPeriod().
                checkNotEmptyValue(thisRef, value)
                val entity = issue!!.entity
                val field = projectCustomField!!.field!!
                periodFieldType.setValue(entity, field.entity, value?.getPeriod())
            }

        }
    }

    /**
     * Hands apply the source entity and only the value property.
     */
    fun updateFrom(that: Entity) = this.apply(that, PeriodIssueCustomField::value)
}
