/*
 * Declares the entity for a period-type custom field attached to a project, with a factory binding
 * it to its prototype and project.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.periodField.PeriodProjectCustomFieldImpl

class XdPeriodProjectCustomField(entity: Entity): XdSimpleProjectCustomField(entity) {
    companion object : XdLegacyEntityType<PeriodProjectCustomFieldImpl, XdPeriodProjectCustomField>() {
        /**
         * The entity's own init binds prototype and project first; the optional caller block runs
         * afterwards, so its settings override that setup.
         */
        fun new(prototype: XdCustomFieldPrototype, project: XdProject, init: (XdPeriodProjectCustomField.() -> Unit)? = null): XdPeriodProjectCustomField =
                super.new { this.init(prototype, project) }.apply { init?.invoke(this) }

    }
}
