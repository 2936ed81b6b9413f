// Stand-in of the host's API: the REST forms of an issue and a project, and project plug-in points.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.toXd

open class Issue : XdDatabaseEntity(), Secured {
    override val xdEntity: XdIssue get() = entity.toXd()

    open val project: Project? get() = XodusDatabase.wrap(Project::class.java, xdEntity.project.entity)

    override fun canAccess(): Boolean =
            DnqUtils.getPersistentClassInstance<IssueImpl>(entity, "Issue").isAccessible(Operation.READ, entity)

    override fun canUpdate(): Boolean =
            DnqUtils.getPersistentClassInstance<IssueImpl>(entity, "Issue").isAccessible(Operation.UPDATE, entity)
}

open class Project : XdDatabaseEntity(), Secured {
    override val xdEntity: XdProject get() = entity.toXd()

    open val name: String? get() = xdEntity.name
    open val shortName: String? get() = xdEntity.shortName

    override fun canAccess(): Boolean = true

    /** Needs UPDATE_PROJECT in the project. */
    override fun canUpdate(): Boolean =
            loggedInUserOrNull?.hasPermissionInProject(Permission.UPDATE_PROJECT, entity) ?: false
}

fun Entity.getAsIssue(): Issue = XodusDatabase.wrap(Issue::class.java, this)

/** A plug-in's part of a project's REST form. */
interface ProjectPlugin {
    val project: Project?
}

/** Adds a named part to a project's REST form. */
interface ProjectPluginExtension {
    val name: String
    fun get(resource: Project): ProjectPlugin
}
