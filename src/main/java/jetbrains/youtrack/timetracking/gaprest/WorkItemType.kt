/*
 * Presents one stored XdWorkItemType over REST with its name, its autoAttached flag and the
 * project settings that use it. updateFrom copies only name and autoAttached, so usages cannot be
 * set through this entity. Access is gated by READ_WORK_ITEM and ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.bidir_many_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.toXd

open class WorkItemType : XdDatabaseEntity(), Secured {
  override val xdEntity: XdWorkItemType
    get() = entity.toXd()
  var name: String? by string()
  var autoAttached: Boolean by boolean()
  /**
   * Bidirectional with ProjectTimeTrackingSettings.workItemTypes, so this holds exactly the
   * project settings whose type list contains this type.
   */
  open val usages: Collection<ProjectTimeTrackingSettings> by bidir_many_many(
    ProjectTimeTrackingSettings::class, ProjectTimeTrackingSettings::workItemTypes
  )

  /**
   * Properties not named here keep their stored values.
   */
  override fun updateFrom(that: Entity) {
    apply(that, WorkItemType::name)
    apply(that, WorkItemType::autoAttached)
  }

  override fun canAccess() = hasPermission(loggedInUser, Permission.READ_WORK_ITEM)
  override fun canUpdate() = hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
