/*
 * Holds a project's time tracking settings as a REST-exposed database entity: whether tracking is
 * enabled, the allowed work item types, and the custom fields used for estimate and time spent.
 * Each property reads and writes the stored entity through its own delegate. updateFrom copies
 * these values from another entity. Reads of work item types pass through securityFilter, and
 * canUpdate defers to the linked project.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.wrapProjectCustomField
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPlugin
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.DirectedWrapper
import jetbrains.youtrack.gaprest.db.helpers.bidir_many_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class ProjectTimeTrackingSettings : XdDatabaseEntity(), ProjectPlugin, Secured {
    private val projectDelegate = directed(Project::class)
    private val enabledDelegate = boolean()
    /**
     * Work item types are linked many-to-many in both directions, paired with
     * WorkItemType::usages, and each read is filtered by securityFilter.
     */
    private val workItemTypesDelegate =
        bidir_many_many(
            WorkItemType::class,
            WorkItemType::usages
        ).filter(securityFilter)

    private val estimateDelegate =
        nullableDelegate {
            object : DirectedWrapper<ProjectTimeTrackingSettings, ProjectCustomField>(
                ProjectCustomField::class.java,
                LinkMetaData(null, ChildLinkResourceFactory())
            ) {
                /**
                 * getRawValue returns the stored link; null stays null, otherwise the field is
                 * wrapped together with this settings object.
                 */
                override fun getValue(thisRef: ProjectTimeTrackingSettings, property: KProperty<*>): ProjectCustomField? {
                    return getRawValue(property, thisRef)?.let {
                        wrapProjectCustomField(this@ProjectTimeTrackingSettings, it)
                    }
                }
            }
        }
    /**
     * Works like the estimate delegate, but is bound to the time spent property.
     */
    private val timeSpentDelegate =
        nullableDelegate {
            object : DirectedWrapper<ProjectTimeTrackingSettings, ProjectCustomField>(
                ProjectCustomField::class.java,
                LinkMetaData(null, ChildLinkResourceFactory())
            ) {
                override fun getValue(thisRef: ProjectTimeTrackingSettings, property: KProperty<*>): ProjectCustomField? {
                    return getRawValue(property, thisRef)?.let {
                        wrapProjectCustomField(this@ProjectTimeTrackingSettings, it)
                    }
                }
            }
        }

    override val xdEntity: XdTimeTrackingSettings
        get() {
            // Converts the underlying entity into its typed XdTimeTrackingSettings form on every
            // access.
            return this.entity.toXd<XdTimeTrackingSettings>()
        }

    override val project: Project? by projectDelegate
    var enabled: Boolean by enabledDelegate
    var workItemTypes: Collection<WorkItemType> by workItemTypesDelegate
    var estimate: ProjectCustomField? by estimateDelegate
    var timeSpent: ProjectCustomField? by timeSpentDelegate

    override fun updateFrom(that: Entity) {
        apply(that, ProjectTimeTrackingSettings::enabled)
        // Estimate and time spent are links, so they are applied with applyLink instead of the
        // plain value copy used for enabled.
        applyLink(that, ProjectTimeTrackingSettings::estimate)
        applyLink(that, ProjectTimeTrackingSettings::timeSpent)
        // Each incoming work item type is resolved with find() before the collection is applied.
        applyCollection(that, ProjectTimeTrackingSettings::workItemTypes, { it.workItemTypes.map { it.find() } })
    }

    override fun canAccess(): Boolean = true
    /**
     * Settings with no linked project count as updatable; otherwise the project's own canUpdate
     * decides.
     */
    override fun canUpdate(): Boolean = project?.canUpdate() ?: true

    companion object {
        // Work item types are visible only to users allowed to read, update or create others' work items
        val securityFilter: (ProjectTimeTrackingSettings, Any?) -> Boolean = filter@{ _, _ ->
            val user = loggedInUserOrNull ?: return@filter false
            // Both lambda arguments are ignored, so the result depends only on the current user,
            // never on the settings or the item being filtered.
            return@filter listOf(Permission.READ_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.CREATE_NOT_OWN_WORK_ITEM)
                .any { user.hasPermission(it) }
        }
    }
}
