// Stand-in of the host's API: gap delegates over the links of the wrapped store entity.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.gap.resource.metadata.CollectionDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.MetaDelegate
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/** The store entity a REST value stands for: a gap entity's, an Xd entity's, or the one its `entity` holds. */
fun entityOf(value: Any): Entity = when (value) {
    is DatabaseEntity -> value.entity
    is XdEntity -> value.entity
    is Entity -> value
    else -> value::class.memberProperties.first { it.name == "entity" }.getter.call(value) as Entity
}

/** A to-one link, the value wrapped as the class given. */
open class DirectedWrapper<R, V : Any>(val type: Class<V>, meta: LinkMetaData<R, V>? = null) : PropertyDelegate<R, V>(meta) {
    fun getRawValue(property: KProperty<*>, thisRef: R): Entity? = (thisRef as DatabaseEntity).entity.getLink(getDbName(property))

    override fun getValue(thisRef: R, property: KProperty<*>): V? = getRawValue(property, thisRef)?.let { XodusDatabase.wrap(type, it) }

    override fun setValue(thisRef: R, property: KProperty<*>, value: V?) {
        (thisRef as DatabaseEntity).entity.setLink(getDbName(property), value?.let { entityOf(it) })
    }
}

/** The to-one side of a one-to-many link: setting it also moves the entity between the owners' links [oppositeName]. */
open class BidirFromManyWrapper<R, V : Any>(type: Class<V>, val oppositeName: String, meta: LinkMetaData<R, V>? = null) :
    DirectedWrapper<R, V>(type, meta) {
    override fun setValue(thisRef: R, property: KProperty<*>, value: V?) {
        val entity = (thisRef as DatabaseEntity).entity
        getRawValue(property, thisRef)?.deleteLink(oppositeName, entity)
        super.setValue(thisRef, property, value)
        value?.let { entityOf(it).addLink(oppositeName, entity) }
    }
}

@Suppress("UNCHECKED_CAST")
fun <V : Any> directed(type: KClass<V>): MetaDelegate<V?> =
    MetaDelegate(DirectedWrapper<Any?, V>(type.java) as PropertyDelegate<Any?, V?>)

/** A many-to-many link kept on both sides: this side's link and the opposite property's link on each target. */
fun <T : Any> bidir_many_many(type: KClass<T>, opposite: KProperty1<T, *>): MetaDelegate<Collection<T>> =
    MetaDelegate(ManyToManyDelegate(type, opposite.name))

private class ManyToManyDelegate<T : Any>(val type: KClass<T>, val oppositeName: String) :
    PropertyDelegate<Any?, Collection<T>>(), CollectionDelegate<T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Collection<T> =
        (thisRef as DatabaseEntity).entity.getLinks(getDbName(property)).map { XodusDatabase.wrap(type, it) }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Collection<T>) {
        val old = getValue(thisRef, property)
        old.filter { it !in value }.forEach { remove(thisRef, property, it) }
        value.filter { it !in old }.forEach { add(thisRef, property, it) }
    }

    override fun add(thisRef: Any?, property: KProperty<*>, element: T) {
        val entity = (thisRef as DatabaseEntity).entity
        entity.addLink(getDbName(property), entityOf(element))
        entityOf(element).addLink(oppositeName, entity)
    }

    override fun remove(thisRef: Any?, property: KProperty<*>, element: T) {
        val entity = (thisRef as DatabaseEntity).entity
        entity.deleteLink(getDbName(property), entityOf(element))
        entityOf(element).deleteLink(oppositeName, entity)
    }
}

/** A collection its owner keeps through the [DatabaseEntities] the factory makes (name, opposite name, type). */
fun <R : Any, T : Any> bidir_collection(type: KClass<T>, oppositeName: String,
                                        factory: (R, String, String, KClass<out T>) -> DatabaseEntities<T>): MetaDelegate<Collection<T>> =
    MetaDelegate(CollectionOfEntities(type, oppositeName, factory))

private class CollectionOfEntities<R : Any, T : Any>(val type: KClass<T>, val oppositeName: String,
                                                      val factory: (R, String, String, KClass<out T>) -> DatabaseEntities<T>) :
    PropertyDelegate<Any?, Collection<T>>(), CollectionDelegate<T> {
    @Suppress("UNCHECKED_CAST")
    private fun entities(thisRef: Any?, property: KProperty<*>) = factory(thisRef as R, getDbName(property), oppositeName, type)

    override fun getValue(thisRef: Any?, property: KProperty<*>): Collection<T> =
        entities(thisRef, property).iterable.map { XodusDatabase.wrap(type, it) }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Collection<T>) {
        val entities = entities(thisRef, property)
        entities.clear()
        value.forEach { entities.add(it) }
    }

    override fun add(thisRef: Any?, property: KProperty<*>, element: T) { entities(thisRef, property).add(element) }
    override fun remove(thisRef: Any?, property: KProperty<*>, element: T) { entities(thisRef, property).remove(element) }
}

fun DatabaseEntity.getQueryEngine(): QueryEngine = transientEntityStore.queryEngine
