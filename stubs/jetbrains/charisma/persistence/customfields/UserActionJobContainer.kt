// Stand-in of the host's API: runs jobs a user's action starts.
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity

class UserActionJobContainer {
    /** Runs the job now, with [author] as the current user. */
    fun addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(author: Entity, job: Runnable, name: String, key: Entity) {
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
