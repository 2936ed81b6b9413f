// Stand-in of the host's API: query tree nodes, evaluated in memory over the store's entities.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableImpl

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
    open fun apply(entities: Iterable<Entity>): Iterable<Entity> = entities.filter { matches(it) }
}

@Suppress("UNCHECKED_CAST")
internal fun compareValues(a: Comparable<*>?, b: Comparable<*>?): Int = when {
    a == null && b == null -> 0
    a == null -> -1
    b == null -> 1
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    else -> (a as Comparable<Any>).compareTo(b)
}

class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = compareValues(entity.getProperty(name), value) == 0 &&
        (value == null) == (entity.getProperty(name) == null)
}

class PropertyRange(val name: String, val min: Comparable<*>, val max: Comparable<*>) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val v = entity.getProperty(name) ?: return false
        return compareValues(v, min) >= 0 && compareValues(v, max) <= 0
    }
}

class LinkEqual(val name: String, val target: Entity?) : NodeBase() {
    override fun matches(entity: Entity) =
        if (target == null) entity.getLinks(name).isEmpty else entity.getLinks(name).contains(target)
}

class Or(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

/** Sorts by a property, ties in their given order; entities without a value go last. The child node, when given, filters first. */
class SortByProperty(val child: NodeBase?, val propertyName: String, val ascending: Boolean) : NodeBase() {
    override fun matches(entity: Entity) = child?.matches(entity) ?: true
    override fun apply(entities: Iterable<Entity>): Iterable<Entity> {
        val (with, without) = entities.filter { matches(it) }.partition { it.getProperty(propertyName) != null }
        val byValue = compareBy<Entity> { it.getProperty(propertyName) }
        return with.sortedWith(if (ascending) byValue else byValue.reversed()) + without
    }
}

/** Runs query nodes over the entities of a type (and its subtypes) or over a given iterable. */
open class QueryEngine(private val all: (String) -> Iterable<Entity>) {
    fun queryGetAll(entityType: String): EntityIterable = EntityIterableImpl { all(entityType) }
    fun query(entityType: String, node: NodeBase): EntityIterable = query(null, entityType, node)
    fun query(source: Iterable<Entity>?, entityType: String, node: NodeBase): EntityIterable =
        EntityIterableImpl { node.apply(source ?: all(entityType)) }
}
