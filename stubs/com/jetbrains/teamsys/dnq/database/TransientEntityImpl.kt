// Stand-in of the host's API: an entity of the in-memory store (properties, blobs and links), with its changes
// since the last flush kept in the thread's session.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableImpl

class TransientEntityImpl(override val store: TransientEntityStoreImpl, override val id: EntityId, override val type: String) : TransientEntity {
    internal val properties = HashMap<String, Comparable<*>>()
    internal val blobs = HashMap<String, String>()
    internal val links = HashMap<String, LinkedHashSet<Entity>>()
    internal var removed = false

    private val record get() = store.session.records[this]
    private fun changing() = store.session.record(this)

    override val isNew get() = record?.isNew ?: false
    override val isRemoved get() = removed

    override fun getProperty(name: String): Comparable<*>? = if (store.readCommitted) getPropertyOldValue(name) else properties[name]
    override fun setProperty(name: String, value: Comparable<*>): Boolean {
        val r = changing()
        if (name !in r.oldProperties) r.oldProperties[name] = properties[name]
        return properties.put(name, value) != value
    }
    override fun deleteProperty(name: String): Boolean {
        val r = changing()
        if (name !in r.oldProperties) r.oldProperties[name] = properties[name]
        return properties.remove(name) != null
    }
    override fun getBlobString(name: String): String? = if (store.readCommitted) getOldBlob(name) else blobs[name]
    override fun setBlobString(name: String, value: String) {
        val r = changing()
        if (name !in r.oldBlobs) r.oldBlobs[name] = blobs[name]
        blobs[name] = value
    }
    override fun deleteBlob(name: String): Boolean {
        val r = changing()
        if (name !in r.oldBlobs) r.oldBlobs[name] = blobs[name]
        return blobs.remove(name) != null
    }

    private fun linkSet(name: String): LinkedHashSet<Entity> {
        val r = changing()
        if (name !in r.oldLinks) r.oldLinks[name] = LinkedHashSet(links[name] ?: emptySet())
        return links.getOrPut(name) { LinkedHashSet() }
    }
    /** The linked entity; one removed in this session is still read until the flush keeps the removal. */
    override fun getLink(name: String): Entity? =
        (if (store.readCommitted) getOldLinks(name) else links[name])?.firstOrNull { !(it as TransientEntity).isRemoved || store.session.records.containsKey(it) }
    override fun setLink(name: String, target: Entity?): Boolean {
        val set = linkSet(name)
        if (set.size == 1 && set.first() == target) return false
        set.clear()
        if (target != null) set.add(target)
        return true
    }
    override fun addLink(name: String, target: Entity): Boolean = linkSet(name).add(target)
    override fun deleteLink(name: String, target: Entity): Boolean = linkSet(name).remove(target)
    override fun getLinks(name: String): EntityIterable =
        EntityIterableImpl { (if (store.readCommitted) getOldLinks(name) else links[name] ?: emptySet()).filter { !(it as TransientEntity).isRemoved } }
    override fun deleteLinks(name: String) { linkSet(name).clear() }

    override fun delete(): Boolean {
        if (removed) return false
        changing().isRemoved = true
        removed = true
        return true
    }

    override fun hasChanges(): Boolean = record?.let { it.changedProperties.isNotEmpty() || it.changedLinks.isNotEmpty() } ?: false
    override fun hasChanges(property: String): Boolean =
        record?.let { property in it.changedProperties || property in it.changedLinks } ?: false
    override fun hasChangesExcepting(properties: Array<String>): Boolean =
        record?.let { r -> (r.changedProperties + r.changedLinks).any { it !in properties } } ?: false
    override fun getPropertyOldValue(name: String): Comparable<*>? =
        record.let { r -> if (r != null && name in r.oldProperties) r.oldProperties[name] else properties[name] }
    fun getOldBlob(name: String): String? = record.let { r -> if (r != null && name in r.oldBlobs) r.oldBlobs[name] else blobs[name] }
    fun getOldLinks(name: String): Set<Entity> = record?.oldLinks?.get(name) ?: links[name] ?: emptySet()
    override fun getAddedLinks(name: String): EntityIterable =
        EntityIterableImpl { (links[name] ?: emptySet<Entity>()) - getOldLinks(name) }
    override fun getRemovedLinks(name: String): EntityIterable =
        EntityIterableImpl { getOldLinks(name) - (links[name] ?: emptySet()).filter { !(it as TransientEntity).isRemoved }.toSet() }

    override fun equals(other: Any?) = (if (other is OldEntityView) other.current else other) === this
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** The entity as it was before the session's changes: what an update listener receives as the old value. */
class OldEntityView(val current: TransientEntityImpl) : TransientEntity by current {
    override fun getProperty(name: String) = current.getPropertyOldValue(name)
    override fun getBlobString(name: String) = current.getOldBlob(name)
    override fun getLink(name: String) = current.getOldLinks(name).firstOrNull()
    override fun getLinks(name: String): EntityIterable = EntityIterableImpl(current.getOldLinks(name).toList())
    override fun equals(other: Any?) = current == other
    override fun hashCode() = current.hashCode()
    override fun toString() = "old $current"
}
