// Stand-in of the host's API: the delegates of gap REST properties and the builders that make them.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A delegate that can add to and remove from the collection it holds without rewriting it. */
interface CollectionDelegate<T> {
    fun add(thisRef: Any?, property: KProperty<*>, element: T)
    fun remove(thisRef: Any?, property: KProperty<*>, element: T)
}

/**
 * The delegate a gap property is declared `by`: a detached entity keeps its own values, an attached one goes to
 * [inner]; reads pass the security filters.
 */
@Suppress("UNCHECKED_CAST")
open class MetaDelegate<V>(val inner: PropertyDelegate<Any?, V>) : ReadWriteProperty<Any?, V> {
    var resourceFactory: Any? = inner.metaData?.resourceFactory
        private set
    var filter: ((Any?, Any?) -> Boolean)? = inner.metaData?.filter as ((Any?, Any?) -> Boolean)?
        private set

    fun by(name: String): MetaDelegate<V> = apply { inner.setDbName(name) }
    fun resource(factory: Any): MetaDelegate<V> = apply { resourceFactory = factory }
    fun filter(f: (Nothing, Any?) -> Boolean): MetaDelegate<V> = apply {
        val previous = filter
        val added = f as (Any?, Any?) -> Boolean
        filter = if (previous == null) added else { r, v -> previous(r, v) && added(r, v) }
    }

    fun metaData(property: KProperty<*>): MetaData<Any?, V> =
        MetaData(inner.getDbName(property), resourceFactory, filter)

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        if (thisRef is Entity && thisRef.isDetached) return thisRef.detachedValues[property.name] as V
        val value = inner.getValue(thisRef, property)
        val f = filter ?: return value
        return when (value) {
            null -> value
            is Collection<*> -> value.filter { f(thisRef, it) } as V
            else -> (if (f(thisRef, value)) value else null) as V
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        if (thisRef is Entity && thisRef.isDetached) thisRef.detachedValues[property.name] = value
        else inner.setValue(thisRef, property, value)
    }

    /** Adds one element to a collection property, through the store when the delegate can. */
    fun add(thisRef: Any?, property: KProperty<*>, element: Any?) {
        val c = inner as? CollectionDelegate<Any?>
        if (c != null) c.add(thisRef, property, element)
        else setValue(thisRef, property, ((inner.getValue(thisRef, property) as Collection<Any?>) + element) as V)
    }
}

@Suppress("UNCHECKED_CAST")
private fun <V> meta(delegate: PropertyDelegate<*, *>): MetaDelegate<V> = MetaDelegate(delegate as PropertyDelegate<Any?, V>)

/** A delegate on a store property of the wrapped entity, read and written under its db name. */
private class StoredPropertyDelegate<V>(private val blob: Boolean, private val default: V) : PropertyDelegate<Any?, V>() {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val entity = (thisRef as DatabaseEntity).entity
        val name = getDbName(property)
        val value = if (blob) entity.getBlobString(name) else entity.getProperty(name)
        return (value ?: default) as V
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val entity = (thisRef as DatabaseEntity).entity
        val name = getDbName(property)
        when {
            value == null -> if (blob) entity.deleteBlob(name) else entity.deleteProperty(name)
            blob -> entity.setBlobString(name, value.toString())
            else -> entity.setProperty(name, value as Comparable<*>)
        }
    }
}

private class ComputedDelegate<V>(private val compute: () -> V) : PropertyDelegate<Any?, V>() {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = compute()
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) =
        throw UnsupportedOperationException("Property ${property.name} is read-only")
}

fun string(): MetaDelegate<String?> = meta(StoredPropertyDelegate<String?>(false, null))
fun text(): MetaDelegate<String?> = meta(StoredPropertyDelegate<String?>(true, null))
fun integer(): MetaDelegate<Int> = meta(StoredPropertyDelegate(false, 0))
fun boolean(): MetaDelegate<Boolean> = meta(StoredPropertyDelegate(false, false))

fun <V> readOnlyDelegate(compute: () -> V): MetaDelegate<V> = meta(ComputedDelegate(compute))

/** A computed value the owner updates in place (see `update`). */
fun <V> editableDelegate(compute: () -> V): MetaDelegate<V> = meta(ComputedDelegate(compute))

fun <R, V> delegate(create: () -> PropertyDelegate<R, V>): MetaDelegate<V> = meta(create())

fun <R, V> nullableDelegate(create: () -> PropertyDelegate<R, V>): MetaDelegate<V?> = meta(create())

/** Base of the objects whose properties are gap delegates without being stored entities. */
abstract class DelegateProvider<T>
