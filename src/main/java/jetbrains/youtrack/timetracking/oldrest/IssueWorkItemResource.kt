/*
 * Serves the REST endpoints under /issue/{issue}/timetracking/workitem, which list, read, update,
 * create and delete the time-tracking work items of one issue. Each handler turns the path-bound
 * issue entity into an XdIssue and first checks that time tracking is enabled for the issue's
 * project. Handlers that take a work item id then check that the item belongs to that issue, and
 * then check the caller's access. Reads map stored items to WorkItem objects, updates copy only
 * the non-null request fields, and creation runs under the author as a temporary principal and
 * returns the new item's URL. getType turns a requested worktype into a stored type, or rejects
 * it.
 */
package jetbrains.youtrack.timetracking.oldrest

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.charisma.rest.HasPermissionSecurityConstraint
import jetbrains.charisma.smartadmin.rest.ResponseUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.oldrest.pojo.WorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.workItems

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.contains

import org.springframework.stereotype.Component

/**
 * Both media types are the charset-qualified constants from TimeTrackingResources.
 */
@Path("/issue/{issue}/timetracking/workitem")
@Produces(JSON, XML)
@Transactional
@Component("old.timetracking.rest.IssueWorkItemResource")
class IssueWorkItemResource : Resource {

    @GET
    fun get(@PathParam("issue") @Transformer("issueById") issueEntity: Entity): List<WorkItem> {
        val issue: XdIssue = issueEntity.toXd()
        // The enabled check comes before the permission check, so a disabled project gives 400
        // even to a caller without READ_WORK_ITEM.
        assertTimeTrackingEnabled(issue.project)
        HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, issue.project.entity)

        // Items the caller may not READ are dropped silently instead of failing the call, so an
        // issue with no readable items yields an empty list.
        return issue.workItems
            .asSequence()
            .filter { it.isAccessible(Operation.READ) }
            .map { WorkItem(it) }
            .toList()
    }

    @GET
    @Path("/{workItem}")
    fun getWorkItem(@PathParam("issue") @Transformer("issueById") issueEntity: Entity,
                    @PathParam("workItem") @Transformer("workItemById") workItem: XdIssueWorkItem): WorkItem {
        val issue: XdIssue = issueEntity.toXd()
        assertTimeTrackingEnabled(issue.project)
        HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, issue.project.entity)
        // Stops a work item id from being used through another issue's URL; a mismatch gives 400
        // before the per-item READ check runs.
        assertBelongsToIssue(workItem, issueEntity)
        if (!workItem.isAccessible(Operation.READ)) {
            throw ForbiddenException("You do not have permission to read work item.")
        }
        return WorkItem(workItem)
    }

    @PUT
    @Path("/{workItem}")
    fun updateWorkItem(@PathParam("issue") @Transformer("issueById") issueEntity: Entity,
                       @PathParam("workItem") @Transformer("workItemById") workItem: XdIssueWorkItem,
                       newWorkItem: WorkItem): Response {
        val issue: XdIssue = issueEntity.toXd()
        assertTimeTrackingEnabled(issue.project)
        assertBelongsToIssue(workItem, issueEntity)
        // Update checks only the item's own UPDATE access; no project-level permission is checked
        // here.
        assertUpdatable(workItem)

        // A null field in the body keeps the stored value, so a body with only a duration changes
        // only the duration, and no field can be cleared to null this way.
        newWorkItem.date?.let { workItem.date = it }
        newWorkItem.duration?.let { workItem.duration = it }
        newWorkItem.description?.let { workItem.description = it }
        // When worktype is present but has neither id nor name, getType returns null and the
        // stored type is cleared.
        newWorkItem.worktype?.let { workItem.type = getType(newWorkItem, issue.project) }

        return Response.ok().build()
    }

    @POST
    fun newWorkItem(@PathParam("issue") @Transformer("issueById") issueEntity: Entity,
                    workItem: WorkItem): Response {

        val issue: XdIssue = issueEntity.toXd()
        assertTimeTrackingEnabled(issue.project)
        // The author defaults to the caller.
        var author: XdUser = loggedInUser.toXd()

        workItem.author?.let {
            // Either permission allows an explicit author, and this check runs even when the given
            // login is the caller's own.
            val canCreateNotOwn = loggedInUser.hasPermissionInProject(Permission.UPDATE_PROJECT, issue.project.entity) ||
                    loggedInUser.hasPermissionInProject(Permission.CREATE_NOT_OWN_WORK_ITEM, issue.project.entity)

            if (!canCreateNotOwn) throw ForbiddenException("You can't set work item author as you are not project admin.")

            author = XdUser.findUser(it.login)
                     ?: throw BadRequestException("There is no user with login ${it.login}")
        }

        // The date is checked after the author, so an author permission or login error is reported
        // first.
        val date = workItem.date ?: throw BadRequestException("Work item date is required")

        // the work item is created on behalf of its author
        val principalManager: PrincipalManager = jetbrains.charisma.main.principalManager
        try {
            // If creation, getType or flush throws, the finally block still unsets the temporary
            // principal.
            principalManager.setTemporaryServerPrincipal(author.entity)
            val newWorkItem = XdIssueWorkItem.new(issue, author, date) {
                // An unset duration is refused at the flush; a missing description is left unset.
                workItem.duration?.let { duration = it }
                description = workItem.description
                type = getType(workItem, issue.project)
            }

            // Flushing here makes a refusal of the new item raise before the 201 response is
            // built.
            flush()
            // The Location of the 201 response is the item's address in this API, built by
            // oldRestURL.
            return Response.created(newWorkItem.oldRestURL).build()
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    @DELETE
    @Path("/{workItem}")
    fun deleteWorkItem(@PathParam("issue") @Transformer("issueById") issueEntity: Entity,
                       @PathParam("workItem") @Transformer("workItemById") workItem: XdIssueWorkItem): Response {

        val issue: XdIssue = issueEntity.toXd()
        assertTimeTrackingEnabled(issue.project)
        assertBelongsToIssue(workItem, issueEntity)
        assertUpdatable(workItem)

        return ResponseUtil.deleted(workItem.entity)
    }

    private fun assertBelongsToIssue(workItem: XdIssueWorkItem, issueEntity: Entity) {
        // Compares the owning issue's entity with the entity bound from the path.
        if (workItem.issue.entity != issueEntity) {
            throw BadRequestException("Work item does not belong to the issue.")
        }
    }

    /**
     * An id takes precedence over a name, and the name is ignored when an id is given. An unknown
     * or malformed id gives 400, because safeFind turns lookup failures into null. A name matches
     * the first type with exactly that name among all types, and that type is then checked against
     * the project.
     */
    private fun getType(newWorkItem: WorkItem,
                        project: XdProject): XdWorkItemType? {
        var type: XdWorkItemType? = null

        newWorkItem.worktype?.let {
            if (it.id != null) {
                type = safeFind(XdWorkItemType, it.id!!)
                if (type == null) {
                    throw BadRequestException("Unknown worktype id")
                }
            } else if (it.name != null) {
                type = XdWorkItemType.filter { ctx, item ->
                    ctx.eq(item.name, it.name!!)
                }.firstOrNull()
                if (type == null) {
                    throw BadRequestException("Unknown worktype name")
                }
            }

            // A type that exists but is not attached to the project is refused. For example, a
            // type named "Design" that is missing from the project's workItemTypes gives "Worktype
            // [Design] is not attached to project."
            if (type != null && !project.timeTrackingSettings.workItemTypes.contains(type!!)) {
                throw BadRequestException("Worktype [${type!!.name}] is not attached to project.")
            }
        }

        return type
    }
}
