// Stand-in of the host's API: builds a property value resolver from the getters a plug-in gives.
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance

class ValueResolverBuilder<T : XdEntity>(private val type: KClass<T>) {
    var typeName: String = ""
    var propertyName: String = ""
    private var getter: (T) -> Sequence<Entity> = { emptySequence() }
    private var changed: (T) -> Boolean = { false }
    private var addedLinks: (T) -> Iterable<XdEntity> = { emptyList() }
    private var removedLinks: (T) -> Iterable<XdEntity> = { emptyList() }

    fun setGetter(getter: (T) -> Sequence<Entity>) { this.getter = getter }
    fun setChangedDelegate(changed: (T) -> Boolean) { this.changed = changed }
    fun setAddedLinksGetter(added: (T) -> Iterable<XdEntity>) { this.addedLinks = added }
    fun setRemovedLinksGetter(removed: (T) -> Iterable<XdEntity>) { this.removedLinks = removed }

    @Suppress("UNCHECKED_CAST")
    private fun wrap(entity: Entity): T = (type.companionObjectInstance as XdEntityType<T>).wrap(entity)

    /** A resolver of a to-many link: its value, added and removed entities go through the wrapper factory. */
    fun buildReferencePropertyValueResolver(
        iterableWrapperFactory: IterableWrapperFactory,
        project: Entity,
        associationEnd: AssociationEndMetaData?
    ): PropertyValueResolver = object : PropertyValueResolver {
        override fun get(entity: Entity) = iterableWrapperFactory.wrap(getter(wrap(entity)).asIterable())
        override fun isChanged(entity: Entity) = changed(wrap(entity))
        override fun getAdded(entity: Entity) = iterableWrapperFactory.wrap(addedLinks(wrap(entity)).map { it.entity })
        override fun getRemoved(entity: Entity) = iterableWrapperFactory.wrap(removedLinks(wrap(entity)).map { it.entity })
        override fun toString() = "$typeName.$propertyName of ${associationEnd?.name} in ${project.toIdString()}"
    }
}

class ValueResolverBuilderFactory {
    fun <T : XdEntity> create(type: KClass<T>): ValueResolverBuilder<T> = ValueResolverBuilder(type)
}
