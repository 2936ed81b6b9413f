/*
 * Persists a time-tracking work item attached to an issue as entity properties. Dates pass through
 * a normalizing setter, duration is stored as an int with timePeriod derived from it, and the
 * companion creates, queries and access-checks items by delegating to IssueWorkItemImpl.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.api.workflow.annotations.ApiSince
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.joda.time.Period

@Suppress("UNUSED_PARAMETER", "unused")
class XdIssueWorkItem(entity: Entity) : XdBaseWorkItem(entity) {
    /**
     * Raw backing value for the "date" property; write through date so the value is normalized.
     */
    internal var _date by xdRequiredLongProp("date")

    @Suppress("DEPRECATION")
    @Deprecated("scheduled for removal. use date instead.")
    var oldDate by xdNullableLongProp()

    var duration by xdIntProp()
    var jiraId by xdStringProp()
    var date: Long
        get() = _date
        set(value) {
            // Each assignment goes through toMidnightInUTC before storage, while reading returns
            // the stored value as is.
            _date = value.toMidnightInUTC()
        }

    /**
     * Derived view of duration: reading converts with intToTimePeriod and writing stores
     * getMinutes, so both share one stored value.
     */
    var timePeriod: Period
        get() = IssueWorkItemImpl.intToTimePeriod(duration)
        set(value) {
            this.duration = timeTrackingProvider.getMinutes(value)
        }

    companion object : XdWorkItemEntityType<IssueWorkItemImpl, XdIssueWorkItem>() {
        // Fills in creation time, day-aligned date and the logged-in user as author and creator before init runs
        override fun new(init: XdIssueWorkItem.() -> Unit): XdIssueWorkItem {
            return super.new {
                created = System.currentTimeMillis()
                // Assigned through the date setter, so the aligned creation time is also passed
                // through toMidnightInUTC.
                date = IssueWorkItemImpl.alignDateToDayStartInUTC(created)

                // With no logged-in user, author and creator stay unset unless init sets them.
                loggedInUserOrNull?.toXd<XdUser>()?.let {
                    author = it
                    creator = it
                }

                // Runs last so caller values override these defaults.
                init()
            }
        }

        fun new(issue: XdIssue, author: XdUser, date: Long, init: (XdIssueWorkItem.() -> Unit)?): XdIssueWorkItem {
            // Creation is handed to IssueWorkItemImpl.constructor with raw entities; the optional
            // init is applied to the wrapped result afterwards.
            return IssueWorkItemImpl.constructor(issue.entity, author.entity, date).toXd<XdIssueWorkItem>().also {
                init?.invoke(it)
            }
        }

        /**
         * Lazily yields items by user whose date lies between start and end.
         */
        fun find(user: XdUser, start: Long, end: Long): Sequence<XdIssueWorkItem> =
                XdIssueWorkItem.filter {
                    (it.author eq user) and (it.date between (start to end))
                }.asSequence()

        fun isAccessible(user: XdUser, project: XdProject, operation: Operation): Boolean {
            return IssueWorkItemImpl.isAccessible(user.entity, project.entity, operation)
        }
    }

    /**
     * The default user is resolved on each call, and the check is against this item's entity
     * rather than a project.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean {
        return mpsType.isAccessible(user.entity, operation, entity)
    }

    @Deprecated("to be moved to public api location")
    @ApiMethod(name = "delete", scopes = [ApiScope.WORKFLOW])
    @ApiMpsIgnore
    @ApiDoc("Permanently deletes the work item.")
    @ApiSince("2018.2.42312")
    fun remove() = delete()
}
