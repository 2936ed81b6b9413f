// Stand-in of the host's API: what the event producer knows of the transaction being flushed.
package jetbrains.charisma.event

import jetbrains.exodus.database.TransientChangesTracker
import jetbrains.exodus.entitystore.Entity

class InMemoryTransactionEventsData(
    /** The user who made the changes; null when nobody is logged in. */
    val author: Entity?,
    val changesTracker: TransientChangesTracker,
    val timestamp: Long
)
