// Stand-in of the host's API: typed entity listeners, called by the store's flush.
package kotlinx.dnq.listener

import com.jetbrains.teamsys.dnq.database.FlushListener
import com.jetbrains.teamsys.dnq.database.OldEntityView
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * This stub has only the sync calls. The library's listener also has async calls, made after the
 * flush.
 */
interface XdEntityListener<in T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun removedSync(removed: T) {}
}

/** Calls the listener for the changes of entities of the type (or its subtypes). */
class XdEntityListenerAdapter<T : XdEntity>(private val type: XdEntityType<T>, private val listener: XdEntityListener<T>) : FlushListener {
    private fun applies(change: TransientEntityChange) =
        (change.transientEntity.store as TransientEntityStoreImpl).isOfType(change.transientEntity.type, type.entityType)

    private fun current(change: TransientEntityChange) = type.wrap(change.transientEntity)
    private fun old(change: TransientEntityChange) = type.wrap(OldEntityView(change.transientEntity as TransientEntityImpl))

    override fun beforeConstraints(change: TransientEntityChange) {
        if (!applies(change)) return
        when (change.changeType) {
            EntityChangeType.ADD -> listener.addedSyncBeforeConstraints(current(change))
            EntityChangeType.UPDATE -> listener.updatedSyncBeforeConstraints(old(change), current(change))
            EntityChangeType.REMOVE -> listener.removedSyncBeforeConstraints(current(change))
        }
    }

    override fun afterConstraints(change: TransientEntityChange) {
        if (!applies(change)) return
        when (change.changeType) {
            EntityChangeType.ADD -> listener.addedSync(current(change))
            EntityChangeType.UPDATE -> listener.updatedSync(old(change), current(change))
            EntityChangeType.REMOVE -> listener.removedSync(current(change))
        }
    }
}

fun <T : XdEntity> XdEntityType<T>.addListener(store: TransientEntityStore, listener: XdEntityListener<T>) {
    (store as TransientEntityStoreImpl).flushListeners += XdEntityListenerAdapter(this, listener)
}
