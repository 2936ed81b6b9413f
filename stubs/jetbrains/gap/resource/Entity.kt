// Stand-in of the host's API: the gap REST entity, its security and the helpers that copy a request's values.
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class Entity {
    /** Values set on a detached entity (one read from a request), by property name. */
    val detachedValues: MutableMap<String, Any?> = LinkedHashMap()

    /** A detached entity keeps its values in [detachedValues]; an attached one reads its delegates. */
    open val isDetached: Boolean get() = false

    open fun getId(): String? = null

    /** Whether the request gave this property: every property of an attached entity, the set ones of a detached. */
    open fun provides(property: KProperty<*>): Boolean = !isDetached || property.name in detachedValues

    open fun canUpdateProperty(property: KProperty1<*, *>): Boolean = true
}

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

interface Updatable {
    fun updateFrom(that: Entity) {}
}

/** Copies a property the request gave from [that] (or the value [value] computes from it); a refused property answers 403. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> T.apply(that: Entity, property: KMutableProperty1<T, V>, value: ((T) -> V)? = null) {
    if (!that.provides(property)) return
    val newValue = if (value != null) value(that as T) else property.get(that as T)
    if (newValue == property.get(this)) return
    if (!canUpdateProperty(property)) throw ForbiddenException("Property ${property.name} can't be updated")
    property.set(this, newValue)
}

@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> T.applyCollection(that: Entity, property: KProperty1<T, Collection<V>>, value: (T) -> Collection<V>) {
    if (!that.provides(property)) return
    if (!canUpdateProperty(property)) throw ForbiddenException("Property ${property.name} can't be updated")
    val newValues = value(that as T)
    when (property) {
        is KMutableProperty1<T, *> -> (property as KMutableProperty1<T, Collection<V>>).set(this, newValues)
        else -> (property.get(this) as? MutableCollection<V>)?.run { clear(); addAll(newValues) }
    }
}

/** Updates the entity a property holds in place from the same property of [that]. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity, V : Updatable> T.update(that: Entity, property: KProperty1<T, V>) {
    if (!that.provides(property)) return
    property.get(this).updateFrom(property.get(that as T) as Entity)
}

/** Lets through the children the user may read. */
fun <T> childSecurityFilter(): (T, Any?) -> Boolean = { _, child -> (child as? Secured)?.canAccess() ?: true }
