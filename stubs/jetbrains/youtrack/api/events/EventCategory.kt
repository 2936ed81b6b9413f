// Stand-in of the host's API: an event category, which turns the events it accepts into views.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.gaprest.impl.ActivityItemImpl

interface EventCategory {
    val name: String
    fun createProxyEvent(e: Event): Event
    fun createAdapter(e: Event): Any?
    fun createActivity(e: Event): Any?
    fun getField(event: Event): Any?
    fun wrapTarget(target: Entity): Any?
    fun wrapLink(linkedEntity: Entity): Any?
}

abstract class AbstractEventCategory(override val name: String) : EventCategory {
    override fun createProxyEvent(e: Event): Event = e
    override fun createAdapter(e: Event): Any? = null
    override fun createActivity(e: Event): Any? = ActivityItemImpl(e)
    override fun getField(event: Event): Any? = null
    override fun wrapTarget(target: Entity): Any? = target
    override fun wrapLink(linkedEntity: Entity): Any? = linkedEntity
    override fun toString() = name
}
