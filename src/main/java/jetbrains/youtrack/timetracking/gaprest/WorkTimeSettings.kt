/*
 * Exposes the stored work-time settings as a REST entity whose fields are read and written through
 * property delegates backed by the persistent XdWorkTimeSettings. An update copies only hoursADay
 * and workDays from the incoming entity, and it requires the app-admin update permission, while
 * reading is allowed for every caller.
 */
package jetbrains.youtrack.timetracking.gaprest

import java.util.GregorianCalendar

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings
import jetbrains.youtrack.timetracking.plugin.WeekDays

import kotlinx.dnq.toXd

import kotlin.reflect.KProperty

open class WorkTimeSettings : XdDatabaseEntity(), Secured {
    override val xdEntity: XdWorkTimeSettings
        get() = entity.toXd()

    override fun updateFrom(that: Entity) {
        // daysAWeek is not copied here, so it cannot be changed through this entity.
        apply(that, WorkTimeSettings::hoursADay)
        apply(that, WorkTimeSettings::workDays)
    }

    var hoursADay: Int by integer()

    val daysAWeek: Int by integer()

    var workDays: List<Int> by delegate { workDaysDelegate }

    // Calendar numbers days from 1 (Sunday); shift to a zero-based index
    open val firstDayOfWeek: Int
        get() = GregorianCalendar(localizer.serverLocale).firstDayOfWeek - 1

    override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)

    override fun canAccess(): Boolean = true

    companion object {
        /**
         * Converts between WeekDays constants and their ordinals, so each number in the list is a
         * position in WeekDays' declaration order; for example, 0 stands for the first declared
         * constant.
         */
        object workDaysDelegate : PropertyDelegate<WorkTimeSettings, List<Int>>() {
            override fun getValue(thisRef: WorkTimeSettings, property: KProperty<*>): List<Int> {
                return thisRef.xdEntity.worksDaysOfWeek.map { it.ordinal }
            }

            override fun setValue(thisRef: WorkTimeSettings, property: KProperty<*>, value: List<Int>) {
                val enumValues = WeekDays.values()
                // An index outside 0 until WeekDays.values().size throws
                // ArrayIndexOutOfBoundsException, and duplicate indices are passed on as given.
                thisRef.xdEntity.worksDaysOfWeek = value.map { enumValues[it] }
            }
        }
    }
}
