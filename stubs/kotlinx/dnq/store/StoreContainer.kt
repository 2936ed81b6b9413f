// Stand-in of the host's API: where the typed API finds the one entity store.
package kotlinx.dnq.store

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val transientEntityStore: TransientEntityStore
}

object StaticStoreContainer : StoreContainer {
    lateinit var store: TransientEntityStoreImpl
    override val transientEntityStore: TransientEntityStore get() = store
}
