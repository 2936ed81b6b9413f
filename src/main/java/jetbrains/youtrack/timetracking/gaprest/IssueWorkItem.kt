package jetbrains.youtrack.timetracking.gaprest

import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty
import jetbrains.gap.resource.Entity as GapEntity

/**
 * A submitted work item: readable and editable as the item's own access rules allow.
 */
open class IssueWorkItem : BaseWorkItem() {
    /**
     * Resolved from the wrapped entity on every read rather than kept in a field.
     */
    override val xdEntity: XdIssueWorkItem
        get() = this.entity.toXd<XdIssueWorkItem>()

    // Written through the stored item, so a date is aligned to the start of its day in UTC
    var date: Long? by nullableDelegate {
        object : PropertyDelegate<IssueWorkItem, Long>() {
            override fun getValue(thisRef: IssueWorkItem, property: KProperty<*>): Long? = thisRef.xdEntity.date
            override fun setValue(thisRef: IssueWorkItem, property: KProperty<*>, value: Long?) {
                // A null date leaves the stored date as it was; it is never cleared here.
                value?.let { thisRef.xdEntity.date = it }
            }
        }
    }
    // Minutes
    var duration: Int by integer()

    /**
     * Both checks defer to the stored item's own access rules for read and update.
     */
    override fun canAccess(): Boolean = xdEntity.isAccessible(Operation.READ)
    override fun canUpdate(): Boolean = xdEntity.isAccessible(Operation.UPDATE)

    override fun updateFrom(that: GapEntity) {
        // The base fields are copied first, then date (through the delegate above) and duration.
        super.updateFrom(that)
        apply(that, IssueWorkItem::date)
        apply(that, IssueWorkItem::duration)
    }
}
