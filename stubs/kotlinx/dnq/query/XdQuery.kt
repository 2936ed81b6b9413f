// Stand-in of the host's API: typed queries over the in-memory store, evaluated when iterated.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableImpl
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.companionType
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    val entityIterable: EntityIterable
}

class XdQueryImpl<out T : XdEntity>(override val entityIterable: EntityIterable, override val entityType: XdEntityType<T>) : XdQuery<T>

/** The many end of a link: a query that also adds and removes, keeping the opposite end in step. */
class XdMutableQuery<T : XdEntity>(
    private val owner: XdEntity,
    private val linkName: String,
    override val entityType: XdEntityType<T>,
    private val adder: (XdEntity, T) -> Unit,
    private val remover: (XdEntity, T) -> Unit
) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = owner.entity.getLinks(linkName)
    fun add(entity: T) = adder(owner, entity)
    fun remove(entity: T) = remover(owner, entity)
    fun clear() = toList().forEach { remove(it) }
}

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> XdQuery<T>.wrap(e: Entity): T = e.toXd<XdEntity>() as T

private fun <T : XdEntity> XdQuery<T>.derive(source: () -> Iterable<Entity>): XdQuery<T> =
    XdQueryImpl(EntityIterableImpl(source), entityType)

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { wrap(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()
fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count().toInt()
val <T : XdEntity> XdQuery<T>.isEmpty: Boolean get() = entityIterable.isEmpty
val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean get() = !entityIterable.isEmpty
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entityIterable.firstOrNull()?.let { wrap(it) }
fun <T : XdEntity> XdQuery<T>.first(): T = firstOrNull() ?: throw NoSuchElementException()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: XdEntity?): Boolean = entity != null && entityIterable.contains(entity.entity)
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { node.apply(entityIterable) }
fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> = derive { (entityIterable + other.entityIterable).distinct() }
/** The distinct entities that the mapping gives for this query's entities. */
inline fun <T : XdEntity, reified R : XdEntity> XdQuery<T>.mapDistinct(noinline mapping: (T) -> R?): XdQuery<R> =
    XdQueryImpl(EntityIterableImpl { asSequence().mapNotNull(mapping).map { it.entity }.distinct().toList() }, companionType(R::class))

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)
fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(EntityIterableImpl.EMPTY, this)
@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()
fun <T : XdEntity> queryOf(entityType: XdEntityType<T>, vararg entities: T?): XdQuery<T> =
    XdQueryImpl(EntityIterableImpl(entities.filterNotNull().map { it.entity }), entityType)
fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl(EntityIterableImpl { this }, entityType)
fun <T : XdEntity> Sequence<T>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl(EntityIterableImpl { map { it.entity }.asIterable() }, entityType)

/** The result of one condition of a filter, for one entity. */
class XdSearchingNode(val matches: Boolean) {
    infix fun and(other: XdSearchingNode) = XdSearchingNode(matches && other.matches)
    infix fun or(other: XdSearchingNode) = XdSearchingNode(matches || other.matches)
}

@Suppress("UNCHECKED_CAST")
private fun compare(a: Any?, b: Any?): Int? = when {
    a == null || b == null -> null
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    else -> (a as Comparable<Any>).compareTo(b)
}

/**
 * Evaluates a filter's conditions on one entity. The clause's result, when it is a condition, decides;
 * else its last condition does.
 */
class FilteringContext {
    var last: XdSearchingNode? = null
    private fun node(matches: Boolean) = XdSearchingNode(matches).also { last = it }

    /** Set when a required property with no value was read (it then reads as zero): the next condition sees null. */
    internal var undefinedRead = false
    private fun takeUndefined() = undefinedRead.also { undefinedRead = false }

    fun eq(a: Any?, b: Any?): XdSearchingNode = node(a == b)
    fun ne(a: Any?, b: Any?): XdSearchingNode = node(a != b)
    @JvmName("eqInfix") infix fun <V> V.eq(value: V?): XdSearchingNode = node(if (takeUndefined()) value == null else this == value)
    @JvmName("neInfix") infix fun <V> V.ne(value: V?): XdSearchingNode = node(if (takeUndefined()) value != null else this != value)
    infix fun <V : Comparable<V>> V?.between(range: Pair<V, V>): XdSearchingNode =
        node(!takeUndefined() && this != null && compare(this, range.first)!! >= 0 && compare(this, range.second)!! <= 0)

    companion object {
        /** The context of the filter being evaluated on this thread. */
        internal val current = ThreadLocal<FilteringContext?>()
    }
}

/**
 * The clause runs once for each entity while the query is iterated, and an IllegalStateException
 * thrown by the clause leaves that entity out. Xodus-DNQ instead runs a filter clause once to
 * build a query tree that the store evaluates.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Any?): XdQuery<T> = derive {
    entityIterable.filter { e ->
        val ctx = FilteringContext()
        val outer = FilteringContext.current.get()
        FilteringContext.current.set(ctx)
        try {
            val result = ctx.clause(wrap(e))
            ((result as? XdSearchingNode) ?: ctx.last)?.matches ?: true
        } catch (ex: IllegalStateException) {
            false
        } finally {
            FilteringContext.current.set(outer)
        }
    }
}

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Any?): XdQuery<T> = all().filter(clause)

@JvmName("filterWithContext")
fun <T : XdEntity> XdEntityType<T>.filter(clause: (FilteringContext, T) -> XdSearchingNode): XdQuery<T> = all().filter { clause(this, it) }

/** A condition on a typed property, evaluated through the property itself. */
class XdPropertyNode(private val test: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(entity)
}

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, V> KProperty1<R, V>.eq(value: V?): NodeBase =
    XdPropertyNode { e -> get(e.toXd<XdEntity>() as R) == value }

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, V> KProperty1<R, V>.ne(value: V?): NodeBase =
    XdPropertyNode { e -> get(e.toXd<XdEntity>() as R) != value }
