// Stand-in of the host's API: how the workflow engine reads a property of an entity (value, changed, added, removed).
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData

/** Wraps the entities of a multi-valued property for scripts. */
fun interface IterableWrapperFactory {
    fun wrap(entities: Iterable<Entity>): Iterable<Any?>
}

interface PropertyValueResolver {
    fun get(entity: Entity): Any?
    fun isChanged(entity: Entity): Boolean
    fun getAdded(entity: Entity): Any?
    fun getRemoved(entity: Entity): Any?
}

/** A resolver of one property of one entity type, given by a plug-in. */
interface SpecificPropertyValueResolverFactory {
    fun getTypeName(): String
    fun getPropertyName(): String
    fun create(iterableWrapperFactory: IterableWrapperFactory, project: Entity, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver
}
