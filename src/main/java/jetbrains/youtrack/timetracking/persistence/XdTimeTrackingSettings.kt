package jetbrains.youtrack.timetracking.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

class XdTimeTrackingSettings(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<TimeTrackingSettingsImpl, XdTimeTrackingSettings>() {
        fun new(
                project: XdProject,
                init: (XdTimeTrackingSettings.() -> Unit)? = null): XdTimeTrackingSettings {
            // Created through the legacy constructor on the project's entity, then wrapped; init
            // runs afterwards only when given.
            val result = TimeTrackingSettingsImpl.constructor(project.entity).toXd<XdTimeTrackingSettings>()
            if (init != null) {
                result.init()
            }
            return result
        }
    }

    /**
     * Deleting the project cascades to these settings; deleting the settings only clears the link,
     * leaving the project in place.
     */
    var project by xdLink1(XdProject::timeTrackingSettings, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
    var enabled by xdBooleanProp()

    /**
     * FAIL on both sides: settings can't be deleted while work item types are linked, and a linked
     * type can't be deleted.
     */
    val workItemTypes by xdLink0_N(XdWorkItemType::usages, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)

    var estimate by xdLink0_1(XdPeriodProjectCustomField, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * Stored under the name "timeSpent", not the property name.
     */
    var spentTime by xdLink0_1(XdPeriodProjectCustomField, "timeSpent", onTargetDelete = OnDeletePolicy.CLEAR)

    fun resetWorkTypes() {
        mpsType.resetWorkItemTypes(entity)
    }
}
