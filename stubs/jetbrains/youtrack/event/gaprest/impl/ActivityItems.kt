// Stand-in of the host's API: the activity items (REST view of an event: what was added and removed).
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.youtrack.api.events.Event

open class ActivityItemImpl(_event: Event? = null) {
    lateinit var event: Event

    init {
        if (_event != null) event = _event
    }

    open fun getTargetMember(): String? = event.memberName
    open fun getAdded(): Any? = event.newPropertyValue
    open fun getRemoved(): Any? = event.oldPropertyValue
}

/** An activity item whose values are text, rendered as markdown or as plain markup. */
open class MarkupActivityItem @JvmOverloads constructor(event: Event? = null, val usesMarkdown: Boolean = false) :
    ActivityItemImpl(event)
