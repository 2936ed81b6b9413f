// Stand-in of the host's API: the legacy query operations, run in memory.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.store.StaticStoreContainer

object QueryOperations {
    /** The entities of the source (all of the type when none) that match the node. */
    @JvmStatic
    fun query(source: Iterable<Entity>?, entityType: String, node: NodeBase): Iterable<Entity> =
        StaticStoreContainer.store.queryEngine.query(source, entityType, node)

    @JvmStatic
    fun query(entityType: String, node: NodeBase): Iterable<Entity> = query(null, entityType, node)

    @JvmStatic
    fun queryGetAll(entityType: String): Iterable<Entity> = StaticStoreContainer.store.queryEngine.queryGetAll(entityType)

    @JvmStatic
    fun getSize(source: Iterable<*>?): Int = source?.count() ?: 0

    @JvmStatic
    fun isEmpty(source: Iterable<*>?): Boolean = source == null || !source.iterator().hasNext()

    @JvmStatic
    fun getFirst(source: Iterable<Entity>?): Entity? = source?.firstOrNull()

    @JvmStatic
    fun take(source: Iterable<Entity>, n: Int): Iterable<Entity> = source.take(n)

    @JvmStatic
    fun skip(source: Iterable<Entity>, n: Int): Iterable<Entity> = source.drop(n)

    @JvmStatic
    fun reverse(source: Iterable<Entity>): Iterable<Entity> = source.reversed()
}
