// Stand-in of the host's API: the entity store's entity, its id and iterable.
package jetbrains.exodus.entitystore

interface EntityId : Comparable<EntityId> {
    val typeId: Int
    val localId: Long
    override fun compareTo(other: EntityId): Int = compareValuesBy(this, other, { it.typeId }, { it.localId })
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}

interface Entity : Comparable<Entity> {
    val id: EntityId
    val type: String
    val store: Any
    fun toIdString(): String = id.toString()
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>): Boolean
    fun deleteProperty(name: String): Boolean
    fun getBlobString(name: String): String?
    fun setBlobString(name: String, value: String)
    fun deleteBlob(name: String): Boolean
    fun getLink(name: String): Entity?
    fun setLink(name: String, target: Entity?): Boolean
    fun addLink(name: String, target: Entity): Boolean
    fun deleteLink(name: String, target: Entity): Boolean
    fun getLinks(name: String): EntityIterable
    fun deleteLinks(name: String)
    fun delete(): Boolean
    override fun compareTo(other: Entity): Int = id.compareTo(other.id)
}

interface EntityIterable : Iterable<Entity> {
    fun size(): Long = count().toLong()
    fun count(): Long = toList().size.toLong()
    val isEmpty: Boolean get() = !iterator().hasNext()
    fun getFirst(): Entity? = firstOrNull()
    fun getLast(): Entity? = lastOrNull()
    fun contains(entity: Entity): Boolean = any { it == entity }
}

/** An iterable over a computed sequence of entities, evaluated on each iteration. */
class EntityIterableImpl(private val source: () -> Iterable<Entity>) : EntityIterable {
    constructor(list: List<Entity>) : this({ list })
    override fun iterator(): Iterator<Entity> = source().iterator()
    companion object {
        @JvmField val EMPTY: EntityIterable = EntityIterableImpl(emptyList())
    }
}
