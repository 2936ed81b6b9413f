/*
 * Spring component that registers with the time-tracking event category and turns each event into
 * a WorkItemsChange, without producing a compatible field.
 */
package jetbrains.youtrack.timetracking.oldrest

import javax.annotation.PostConstruct
import javax.inject.Inject

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.rest.AbstractEventMarshaller
import jetbrains.youtrack.event.rest.Change
import jetbrains.youtrack.event.rest.CompatibleField

import org.springframework.stereotype.Component

@Component
class WorkItemEventMarshaller : AbstractEventMarshaller() {
    @Inject
    private lateinit var timeTrackingCategory: EventCategory

    /**
     * The category is injected only after construction, so it is handed to the base class in this
     * callback.
     */
    @PostConstruct
    fun setup() {
        setCategory(timeTrackingCategory)
    }

    override fun marshall(e: Event): Change = WorkItemsChange(e)
    /**
     * Always null here.
     */
    override fun marshallCompat(e: Event): CompatibleField? = null
}
