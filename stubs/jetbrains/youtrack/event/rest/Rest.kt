// Stand-in of the host's API: the old REST form of events (a change per event, marshalled by category).
package jetbrains.youtrack.event.rest

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory

@XmlAccessorType(XmlAccessType.FIELD)
open class Change() {
    @XmlAttribute(name = "timestamp")
    var timestamp: Long? = null

    constructor(e: Event) : this() {
        timestamp = e.timestamp
    }
}

/** The older single-field form of a change. */
open class CompatibleField(val name: String? = null, val value: Any? = null)

abstract class AbstractEventMarshaller {
    var eventCategory: EventCategory? = null
        private set

    fun setCategory(category: EventCategory) {
        eventCategory = category
    }

    abstract fun marshall(e: Event): Change
    abstract fun marshallCompat(e: Event): CompatibleField?
}
