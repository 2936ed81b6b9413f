/*
 * Holds helpers shared by the old time-tracking REST resources: precondition checks that raise 400
 * or 403, a lookup that returns null instead of throwing, a work item's URL in this API, and the
 * two media types.
 */
package jetbrains.youtrack.timetracking.oldrest

import java.net.URI

import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.find
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

import webr.framework.url.UrlUtil

fun assertTimeTrackingEnabled(project: XdProject) {
    if (!project.timeTrackingSettings.enabled) {
        throw BadRequestException("Time tracking for project ${project.name} is disabled.")
    }
}

fun assertUpdatable(workItem: XdIssueWorkItem) {
    if (!workItem.isAccessible(Operation.UPDATE)) {
        throw ForbiddenException("You do not have permission to edit work item.")
    }
}

/**
 * Any exception from find, such as one for an unknown or malformed id, becomes null, so each
 * caller can choose its own error.
 */
fun <T : XdEntity> safeFind(type: XdEntityType<out T>, id: String): T? {
    try {
        return type.find(id)
    } catch (e: Exception) {
        return null
    }
}

/**
 * Builds issue/{readable id}/timetracking/workitem/{entity id}, the same path that
 * IssueWorkItemResource serves for one item.
 */
val XdIssueWorkItem.oldRestURL: URI
    get() = UrlUtil.getRestPathUri("issue", issue.idReadable, "timetracking", "workitem")
            .addPathElements(entity.toIdString())
            .addQueryParameters()
            .toURI()!!

const val JSON = "application/json;charset=UTF-8"
const val XML = "application/xml;charset=UTF-8"
