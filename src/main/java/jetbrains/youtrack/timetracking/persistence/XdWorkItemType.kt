/*
 * Persistent entity for a work item type, holding a unique required name, an auto-attach flag and
 * the time-tracking settings that use it. Its companion passes default names, restoring
 * auto-attached defaults and the empty name value through to WorkItemTypeImpl.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.persistent.IEntityContainer
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

class XdWorkItemType(entity: Entity) : XdEntity(entity), IEntityContainer<Entity> {
  companion object : XdLegacyEntityType<WorkItemTypeImpl, XdWorkItemType>() {
    val defaultTypeNames: List<String> get() = WorkItemTypeImpl.getDefaultTypeNames()

    fun restoreDefaultAutoAttached() {
      WorkItemTypeImpl.restoreDefaultAutoAttached()
    }

    @Suppress("unused")
    val emptyValue: String get() = WorkItemTypeImpl.getEmptyValue()
  }

  /**
   * A type saved without a name gets WorkItemTypeImpl's empty value, and that value is still
   * subject to the uniqueness rule.
   */
  var name by xdRequiredStringProp(unique = true, default = { _, _ -> WorkItemTypeImpl.getEmptyValue() })
  var autoAttached by xdBooleanProp()

  /**
   * When a settings entity is deleted, only its link is cleared and the type survives.
   */
  val usages: XdMutableQuery<XdTimeTrackingSettings> by xdLink0_N(XdTimeTrackingSettings::workItemTypes, onTargetDelete = OnDeletePolicy.CLEAR)

  override fun getWrappedEntity(): Entity = entity
  override fun getEntityLocalId() = entity.id.localId
}
