/*
 * Registers a project plugin resource under the path "timeTrackingSettings" that serves the
 * project's time-tracking settings entity as a singleton ProjectTimeTrackingSettings resource.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

open class ProjectTimeTrackingPlugin : PluginResource<Project> {
    override val path = "timeTrackingSettings"

    override operator fun invoke(item: Project): Any =
            object : YouTrackSingletonResource<ProjectTimeTrackingSettings>(ProjectTimeTrackingSettings::class) {
                // Looks up the settings again on each call instead of capturing them when the
                // resource is built.
                override fun getValue() =
                        getTimeTrackingSettingsForProject(item)
            }

    fun getTimeTrackingSettingsForProject(project: Project): TransientEntity {
        // Wraps the project entity to reach its settings, then casts the settings entity to
        // TransientEntity.
        return XdProject(project.entity).timeTrackingSettings.entity as TransientEntity
    }
}
