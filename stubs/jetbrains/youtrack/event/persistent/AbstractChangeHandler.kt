// Stand-in of the host's API: what the event producer asks of an entity type whose changes become events.
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity

abstract class AbstractChangeHandler<T> {
    abstract fun isNew(item: T): Boolean
    abstract fun isAlive(item: T): Boolean
    abstract fun isDeleted(item: T): Boolean
    /** Changes of an ignored item give no events. */
    abstract fun isIgnored(item: T): Boolean
    abstract fun getIssue(target: T): Entity
    /** Attaches the event entity to the issue of the target; returns the issue. */
    abstract fun setIssue(target: T, event: Entity): Entity?
    abstract fun getIgnoredProps(): Set<String>
    abstract fun getIgnoredLinks(): Set<String>
    /** The entity type whose changes this handler turns into events. */
    abstract fun getTypeName(): String
    abstract fun setUpdatingTime(v: T, updatedBy: Entity, updated: Long)
    abstract fun setCreationTime(v: T, createdBy: Entity, created: Long)
}
