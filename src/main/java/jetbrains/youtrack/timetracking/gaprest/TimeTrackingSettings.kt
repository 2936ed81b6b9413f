/*
 * Exposes the global time-tracking settings as one REST entity that combines the stored work-time
 * settings with every stored work item type. Each work item type is wrapped as a WorkItemType, and
 * requests for that list are served by WorkItemTypeResourceFactory. An update first applies the
 * submitted work-time settings, then applies the submitted type collection. Reading needs
 * READ_WORK_ITEM, while updating needs ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.update
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.workTimeSettings as xdWorkTimeSettings
import kotlinx.dnq.query.asSequence

open class TimeTrackingSettings : SingletonEntity(), Secured {
  open val workTimeSettings: WorkTimeSettings by editableDelegate {
    // The wrapped entity is the stored settings singleton, so edits made through this property
    // reach that stored record.
    XodusDatabase.wrap(WorkTimeSettings::class.java, xdWorkTimeSettings.entity)
  }
  open val workItemTypes by readOnlyDelegate {
    // The list is built from every XdWorkItemType, in the query's order, with no per-project
    // filtering.
    XdWorkItemType.all().asSequence().map { XodusDatabase.wrap(WorkItemType::class.java, it.entity) }.toMutableList()
  }.resource(WorkItemTypeResourceFactory)

  override fun updateFrom(that: Entity) {
    update(that, TimeTrackingSettings::workTimeSettings)
    // submitted types are resolved to the stored entities
    applyCollection(that, TimeTrackingSettings::workItemTypes) { it.workItemTypes.map { workItemType -> workItemType.find() } }
  }

  /**
   * A user with only READ_WORK_ITEM can view these settings but not change them.
   */
  override fun canAccess() = hasPermission(loggedInUser, Permission.READ_WORK_ITEM)
  override fun canUpdate() = hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
