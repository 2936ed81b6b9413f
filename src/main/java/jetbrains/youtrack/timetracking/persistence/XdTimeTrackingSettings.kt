/*
 * Stores per-project time tracking settings as an entity tied one-to-one to its project, and
 * exposes an issue's estimate and spent time through the period custom fields those settings point
 * to. The issue extension properties look up the issue's project settings on each access. They
 * take the chosen field's prototype entity and pass it to periodFieldType, which reads or writes
 * the value in minutes or as a Joda Period. When the settings leave a field unset, reads return
 * null and writes do nothing.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.persistent.getLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import org.joda.time.Period

class XdTimeTrackingSettings(entity: Entity) : XdEntity(entity) {

    companion object : XdLegacyEntityType<TimeTrackingSettingsImpl, XdTimeTrackingSettings>() {
        /**
         * Builds the entity through the legacy constructor from the project's underlying entity,
         * wraps it as the typed settings, and only then runs the optional initializer on the
         * wrapped result.
         */
        fun new(
                project: XdProject,
                init: (XdTimeTrackingSettings.() -> Unit)? = null): XdTimeTrackingSettings {
            val result = TimeTrackingSettingsImpl.constructor(project.entity).toXd<XdTimeTrackingSettings>()
            if (init != null) {
                result.init()
            }
            return result
        }
    }

    /**
     * Deleting the project cascades to these settings, while deleting the settings only clears the
     * link.
     */
    var project by xdLink1(XdProject::timeTrackingSettings, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
    var enabled by xdBooleanProp()

    /**
     * With FAIL on both sides, a work item type still linked here cannot be deleted, and neither
     * can these settings while they hold types.
     */
    val workItemTypes by xdLink0_N(XdWorkItemType::usages, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)

    var estimate by xdLink0_1(XdPeriodProjectCustomField, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * Kept under the stored name "timeSpent"; like estimate, it becomes null when its target field
     * is deleted.
     */
    var spentTime by xdLink0_1(XdPeriodProjectCustomField, "timeSpent", onTargetDelete = OnDeletePolicy.CLEAR)

    fun resetWorkTypes() {
        mpsType.resetWorkItemTypes(entity)
    }
}

/**
 * A required single link, so every project is expected to have exactly one settings entity, stored
 * under "timeTrackingSettings".
 */
var XdProject.timeTrackingSettings: XdTimeTrackingSettings by xdLink1(XdTimeTrackingSettings::project, dbPropertyName = "timeTrackingSettings", onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)

/**
 * The user defaults to the logged-in user, and the check is the UPDATE_WORK_ITEM permission in
 * this project.
 */
fun XdProject.canCreateWorkItem(user: XdUser = getLoggedInUser().toXd()): Boolean = user.hasPermissionInProject(Permission.UPDATE_WORK_ITEM, this)

var XdIssue.spentTimeInMinutes by minutesDelegate { it.project.timeTrackingSettings.spentTime }

var XdIssue.estimateInMinutes by minutesDelegate { it.project.timeTrackingSettings.estimate }

var XdIssue.ttSpentTime by periodDelegate { it.project.timeTrackingSettings.spentTime }

var XdIssue.ttEstimate by periodDelegate { it.project.timeTrackingSettings.estimate }

/**
 * The delegate resolves the field again on every get and set, so a change to the project's
 * settings applies at once. The elvis return exits early when the field or its prototype is
 * missing.
 */
private fun minutesDelegate(field: (XdIssue) -> XdPeriodProjectCustomField?): ReadWriteProperty<XdIssue, Int?> {
    return object : ReadWriteProperty<XdIssue, Int?> {
        override fun getValue(thisRef: XdIssue, property: KProperty<*>): Int? {
            return periodFieldType.getValueInMinutes(thisRef.entity, field(thisRef)?.prototype?.entity ?: return null)
        }

        /**
         * Assigning through this property stores the value; without the field nothing changes.
         */
        override fun setValue(thisRef: XdIssue, property: KProperty<*>, value: Int?) {
            periodFieldType.setValueInMinutes(thisRef.entity, field(thisRef)?.prototype?.entity ?: return, value)
        }
    }
}

/**
 * Uses the same field lookup and early exit as minutesDelegate, but reads and writes the value as
 * a Period.
 */
private fun periodDelegate(field: (XdIssue) -> XdPeriodProjectCustomField?): ReadWriteProperty<XdIssue, Period?> {
    return object : ReadWriteProperty<XdIssue, Period?> {
        override fun getValue(thisRef: XdIssue, property: KProperty<*>): Period? {
            return periodFieldType.getValue(thisRef.entity, field(thisRef)?.prototype?.entity ?: return null)
        }

        override fun setValue(thisRef: XdIssue, property: KProperty<*>, value: Period?) {
            periodFieldType.setValue(thisRef.entity, field(thisRef)?.prototype?.entity ?: return, value)
        }
    }
}
