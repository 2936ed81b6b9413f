/*
 * Serves legacy REST endpoints for a project's time-tracking settings. They read or write the
 * enabled flag and the estimation and spent-time fields, and list, add or remove the project's
 * work item types. Each handler first checks a permission on the project, which is read-work-item
 * for GETs and update-project for changes. It then converts the entity with toXd and works on
 * project.timeTrackingSettings. The work-type handlers also call assertTimeTrackingEnabled before
 * touching the settings. Field names sent in a request are resolved to period fields by
 * findPeriodField.
 */
package jetbrains.youtrack.timetracking.oldrest

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.rest.HasPermissionSecurityConstraint
import jetbrains.charisma.smartadmin.rest.ResponseUtil
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.oldrest.pojo.TimeTrackingSettings
import jetbrains.youtrack.timetracking.oldrest.pojo.WorkItemType
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("old.timetracking.rest.AdminTimeTrackingResource")
@Path("/admin/project/{project}/timetracking")
@Produces("application/json;charset=UTF-8", "application/xml;charset=UTF-8")
@Transactional
class AdminTimeTrackingResource : Resource {

    @GET
    fun get(@PathParam("project") @Transformer("projectById") projectEntity: Entity): TimeTrackingSettings {
        HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, projectEntity)
        val project: XdProject = projectEntity.toXd()
        return TimeTrackingSettings(project.timeTrackingSettings)
    }

    @PUT
    fun put(@PathParam("project") @Transformer("projectById") projectEntity: Entity,
            settings: TimeTrackingSettings): Response {
        HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, projectEntity)
        val project: XdProject = projectEntity.toXd()
        val tts = project.timeTrackingSettings
        // Each setting is applied only when it is present in the request, and a null value leaves
        // the stored one unchanged; a body carrying only enabled=true changes nothing else.
        settings.enabled?.let { tts.enabled = it }
        // Only the name of the submitted field is used, and it is looked up again in this project,
        // so a name not attached here or not of period type is rejected by findPeriodField.
        settings.estimation?.let { tts.estimate = findPeriodField(project, it.getName()) }
        settings.spentTime?.let { tts.spentTime = findPeriodField(project, it.getName()) }
        // The pending changes are flushed before the OK response is built.
        flush()
        return Response.ok().build()
    }

    @GET
    @Path("/worktype")
    fun getWorkType(@PathParam("project") @Transformer("projectById") projectEntity: Entity): List<WorkItemType> {
        HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, projectEntity)
        val project: XdProject = projectEntity.toXd()
        assertTimeTrackingEnabled(project)
        val settings = project.timeTrackingSettings
        return settings.workItemTypes.asSequence().map { WorkItemType(it) }.toList()
    }

    @PUT
    @Path("/worktype/{type}")
    fun addWorkType(@PathParam("project") @Transformer("projectById") projectEntity: Entity,
                    @PathParam("type") @Transformer("workTypeById") type: XdWorkItemType): Response {
        HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, projectEntity)
        val project: XdProject = projectEntity.toXd()
        assertTimeTrackingEnabled(project)
        val settings = project.timeTrackingSettings
        // The contains check makes adding repeatable: a type already in the list is not added a
        // second time, and the call still returns OK.
        if (!settings.workItemTypes.contains(type)) {
            settings.workItemTypes.add(type)
        }
        return Response.ok().build()
    }

    @DELETE
    @Path("/worktype/{type}")
    fun deleteWorkType(@PathParam("project") @Transformer("projectById") projectEntity: Entity,
                       @PathParam("type") @Transformer("workTypeById") type: XdWorkItemType): Response {
        HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, projectEntity)
        val project: XdProject = projectEntity.toXd()
        assertTimeTrackingEnabled(project)
        val settings = project.timeTrackingSettings
        // Removing a type that is not attached changes nothing and still returns OK.
        if (settings.workItemTypes.contains(type)) {
            settings.workItemTypes.remove(type)
        }
        return Response.ok().build()
    }

    /**
     * Looks up a project custom field by name and returns it typed as a period field, failing for
     * a field of any other type.
     */
    private fun findPeriodField(project: XdProject, name: String): XdPeriodProjectCustomField {
        val field = project.getProjectCustomField(name)
        ResponseUtil.assertExist("Project custom field", field, name, true)
        // The non-null assertion relies on assertExist having been called with this field just
        // above.
        if (field!!.prototype.type != periodFieldType) {
            // The two branches build the same message, but only a field that is not removed has
            // its entity attached to the validation error.
            throw if (field.isRemoved) {
                ConstraintsValidationException(UserConstraintValidationException(name + " field should have period type."))
            } else {
                ConstraintsValidationException(UserConstraintValidationException(
                        name + " field should have period type.", field.entity as TransientEntity))
            }
        }
        // This cast relies on the period-type check above, since a field whose prototype has
        // periodFieldType is taken to be an XdPeriodProjectCustomField.
        return field as XdPeriodProjectCustomField
    }
}
