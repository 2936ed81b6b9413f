/*
 * Presents work-item duration changes as activity entries by turning the stored old and new
 * integer values into PeriodValue objects.
 */
package jetbrains.youtrack.timetracking.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.ActivityItemImpl
import jetbrains.youtrack.timetracking.periodField.PeriodValue
import jetbrains.youtrack.timetracking.persistence.toPeriod

open class WorkItemDurationActivityItem(event: Event? = null) : ActivityItemImpl(event) {
    /**
     * A null stored value still yields a PeriodValue that wraps null; the method does not return
     * null.
     */
    override fun getRemoved(): PeriodValue? =
        PeriodValue((event.oldPropertyValue as Int?)?.toPeriod())

    override fun getAdded(): PeriodValue? =
        PeriodValue((event.newPropertyValue as Int?)?.toPeriod())
}
