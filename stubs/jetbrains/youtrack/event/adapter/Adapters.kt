// Stand-in of the host's API: the notification view of an event (name, presentation, values).
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.watchFolder.RuleType

/** A value with the text shown for it. */
data class NamedValue<T>(val value: T, val presentation: String)

abstract class AbstractEventNotificationAdapter<T>(val event: Event) {
    abstract fun getName(): String
    abstract val presentation: String
    abstract fun getAddedPresentation(): List<NamedValue<Any>>
    abstract fun getRemovedPresentation(): List<NamedValue<Any>>
    abstract fun getOldValue(): Any?
    abstract fun getNewValue(): Any?
    abstract fun getAddedValues(): Any?
    abstract fun getRemovedValues(): Any?
    abstract fun isMultiValue(): Boolean
    /** The watch rule whose subscribers are told of this event. */
    abstract fun getTriggeredRuleType(): RuleType
}
