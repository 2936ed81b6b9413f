/*
 * Spring service that adds a project's time tracking settings under the extension name
 * timeTrackingSettings. Get wraps the project's persistent settings entity as a
 * ProjectTimeTrackingSettings REST object, and the cast requires that entity to be a
 * TransientEntity.
 */
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPluginExtension
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import org.springframework.stereotype.Service

@Service
class TimeTrackingProjectPluginExtension : ProjectPluginExtension {
    override val name: String = "timeTrackingSettings"

    override fun get(resource: Project): ProjectTimeTrackingSettings =
        XodusDatabase.wrap(ProjectTimeTrackingSettings::class,
            XdProject(resource.entity).timeTrackingSettings.entity as TransientEntity)
}
