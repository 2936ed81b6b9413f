/*
 * Holds the project-level settings of a period field and gives typed access to them by converting
 * entity with toXd on every read of xdEntity.
 */
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import kotlinx.dnq.toXd

open class PeriodProjectCustomField : ProjectCustomField() {
    override val xdEntity: XdPeriodProjectCustomField
        get() = entity.toXd()
}
