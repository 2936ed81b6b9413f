// Stand-in of the host's API: the legacy query operations, run in memory.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.store.StaticStoreContainer

object QueryOperations {
    @JvmStatic
    fun <T : Entity> query(source: Iterable<T>?, entityType: String, node: NodeBase): Iterable<T> =
        @Suppress("UNCHECKED_CAST")
        (StaticStoreContainer.store.queryEngine.query(source as Iterable<Entity>?, entityType, node) as Iterable<T>)

    @JvmStatic
    fun <T : Entity> query(entityType: String, node: NodeBase): Iterable<T> = query(null, entityType, node)

    @JvmStatic
    fun queryGetAll(entityType: String): Iterable<Entity> = StaticStoreContainer.store.queryEngine.queryGetAll(entityType)

    @JvmStatic
    fun getSize(source: Iterable<*>?): Int = source?.count() ?: 0

    @JvmStatic
    fun isEmpty(source: Iterable<*>?): Boolean = source == null || !source.iterator().hasNext()

    @JvmStatic
    fun <T> getFirst(source: Iterable<T>?): T? = source?.firstOrNull()

    @JvmStatic
    fun <T> take(source: Iterable<T>, n: Int): Iterable<T> = source.take(n)

    @JvmStatic
    fun <T> skip(source: Iterable<T>, n: Int): Iterable<T> = source.drop(n)

    @JvmStatic
    fun <T> reverse(source: Iterable<T>): Iterable<T> = source.reversed()
}
