// Stand-in of the host's API: runs jobs a user's action starts.
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.store.StaticStoreContainer

class UserActionJobContainer {
    /** Runs the job once the current transaction's changes are kept, in a transaction of its own. */
    fun addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(author: Entity, job: Runnable, name: String, key: Entity) {
        (StaticStoreContainer.store as TransientEntityStoreImpl).session.afterCommit += { runOnBehalfOf(author, job) }
    }

    /** Runs the job now, with [author] as the current user. */
    private fun runOnBehalfOf(author: Entity, job: Runnable) {
        if (author == CurrentUserProvider.current()) {
            job.run()
            return
        }
        CurrentUserProvider.setTemporaryPrincipal(author)
        try {
            job.run()
        } finally {
            CurrentUserProvider.setTemporaryPrincipal(null)
        }
    }
}

val userActionJobContainer = UserActionJobContainer()
