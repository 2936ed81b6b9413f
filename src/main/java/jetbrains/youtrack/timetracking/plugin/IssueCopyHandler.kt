/*
 * When an issue is copied, clears the spent-time value on the copy so that it does not carry over
 * the source issue's tracked time.
 */
package jetbrains.youtrack.timetracking.plugin

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import kotlinx.dnq.toXd

class IssueCopyHandler : jetbrains.charisma.persistent.IssueCopyHandler {

  override fun handle(from: Entity, to: Entity) {
    val fromIssue: XdIssue = from.toXd()
    val toIssue: XdIssue = to.toXd()
    // If the source project has no spent-time field, or that field has no prototype, the safe
    // calls skip the reset.
    fromIssue.project.timeTrackingSettings.spentTime?.prototype?.setValue(toIssue, null)
  }

}
