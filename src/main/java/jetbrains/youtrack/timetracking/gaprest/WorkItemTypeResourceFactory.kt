/*
 * Builds the sub-resource that serves TimeTrackingSettings.workItemTypes. It reads stored
 * WorkItemTypeImpl entities directly from the transient store and exposes them as WorkItemType.
 * Update rights on that resource are checked separately from TimeTrackingSettings.canUpdate.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl
import kotlin.reflect.KProperty1

object WorkItemTypeResourceFactory : ReadOnlyResourceFactory<TimeTrackingSettings, MutableList<WorkItemType>> {
  override fun getSubResourceForEntity(parent: TimeTrackingSettings, property: KProperty1<TimeTrackingSettings, MutableList<WorkItemType>>, filter: ((TimeTrackingSettings, Any) -> Boolean)?): Any? {
    return object : XodusRootEntitySequenceResource<WorkItemType, WorkItemTypeImpl>(
      transientEntityStore, WorkItemTypeImpl::class.java to WorkItemType::class.java
    ) {
      override fun assertUpdateAccess() {
        // Either permission is enough, so a user with UPDATE_PROJECT alone can update here, even
        // though TimeTrackingSettings.canUpdate would refuse them.
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP) ||
          hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
      }
    }
  }
}
