// Stand-in of the host's API: tells the workflow engine which issues a change of another entity affects.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity

interface TransactionChangesAnalyzer {
    fun isApplicableTo(change: TransientEntityChange?): Boolean
    fun getAffectedIssues(change: TransientEntityChange?): Set<Entity>
}
