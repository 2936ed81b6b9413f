/*
 * Builds a user's time-tracking activity: the work items that user logged within a time window.
 * The window comes from the current request's `$start` and `$end` parameters, or defaults to the
 * last seven days. `TimeTrackingUserActivityPlugin` creates one of these per user, and the
 * `workItems` query runs against the stored `_user` entity.
 */
package jetbrains.youtrack.timetracking.plugin

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistence.user.profile.UserActivity
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import kotlinx.dnq.toXd

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import webr.framework.controller.BaseApplication

class TimeTrackingUserActivity(@field:JsonIgnore val _user: Entity? = null) : DelegateProvider<TimeTrackingUserActivity>(), UserActivity {

    override val id = "timeTrackingActivity"

    /**
     * The default window runs from 1 ms before the UTC midnight seven days back to 1 ms after
     * today's UTC midnight. `withZoneRetainFields` keeps the server's local date and re-labels it
     * as UTC. `_user` must be non-null here, or `!!` throws.
     */
    val workItems: Iterable<IssueWorkItem> by readOnlyDelegate {
        val nowDateUtc = DateTime().withZoneRetainFields(DateTimeZone.UTC).withTimeAtStartOfDay()
        val start = requestTimestamp("\$start") ?: nowDateUtc.minusDays(7).millis - 1
        val end = requestTimestamp("\$end") ?: nowDateUtc.millis + 1
        XdIssueWorkItem
                .find(_user!!.toXd<XdUser>(), start, end)
                .map {
                    // Each persistent item is wrapped as an `IssueWorkItem` resource. The result
                    // is collected into a list.
                    XodusDatabase.wrap(IssueWorkItem::class.java, it.entity)
                }.toList()
    }

    /**
     * Returns null when the parameter is absent, so the caller falls back to its default.
     */
    private fun requestTimestamp(name: String): Long? {
        return BaseApplication.getRequest().getParameter(name)?.safeToLong()
    }

    /**
     * A value that is not a valid Long, for example "abc" or "1.5", is rejected with a localized
     * bad-request error that carries the raw string.
     */
    private fun String.safeToLong() = try {
        toLong()
    } catch(ex: Exception) {
        throw LocalizedBadRequestException("UserActivity.incorrect_timestamp", this)
    }
}
