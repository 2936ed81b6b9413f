// Stand-in of the host's API: a gap REST entity that wraps an entity of the store.
package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.gap.resource.Updatable
import kotlin.reflect.KClass
import jetbrains.gap.resource.Entity as GapEntity

abstract class DatabaseEntity : GapEntity(), Updatable {
    private var wrapped: Entity? = null
    private var detachedId: String? = null

    /** The wrapped store entity; a detached entity (read from a request) has none. */
    var entity: Entity
        get() = wrapped ?: throw IllegalStateException("${javaClass.simpleName} wraps no entity")
        set(value) { wrapped = value }

    override val isDetached: Boolean get() = wrapped == null

    override fun getId(): String? = wrapped?.toIdString() ?: detachedId

    /** The id a request names a stored entity by. */
    fun setId(id: String?) { detachedId = id }

    open fun delete() { entity.delete() }

    override fun equals(other: Any?) = other is DatabaseEntity && other.javaClass == javaClass &&
        (if (wrapped == null) this === other else wrapped == other.wrapped)
    override fun hashCode() = wrapped?.hashCode() ?: System.identityHashCode(this)
    override fun toString() = "${javaClass.simpleName}(${getId()})"
}

/** A gap REST entity whose rules come from a legacy persistent class. */
abstract class MpsDatabaseEntity : DatabaseEntity() {
    abstract val mpsClass: BasePersistentClassImpl
}

/** The entities behind a collection property, kept by its owner (add/remove/clear go to the store). */
interface DatabaseEntities<T : Any> {
    val entityType: KClass<out T>
    val iterable: Iterable<Entity>
    val queryEngine: QueryEngine
    fun add(element: T): Boolean
    fun remove(element: T): Boolean
    fun clear()
}
