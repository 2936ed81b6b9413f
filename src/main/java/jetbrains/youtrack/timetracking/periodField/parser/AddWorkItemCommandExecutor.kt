/*
 * Turns a parsed "work" command into a new work item on an issue. The constructor snaps the date
 * to the start of its UTC day, and getDebugDescription, getPresentation and execute all use that
 * aligned date. execute first checks that time tracking is enabled in the issue's project and that
 * creating work items is allowed there. It then creates an XdIssueWorkItem for the logged-in user
 * with the stored duration, description and type.
 */
package jetbrains.youtrack.timetracking.periodField.parser

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.keyword.predefinedFieldWork
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.canCreateWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

open class AddWorkItemCommandExecutor(val type: XdWorkItemType?,
                                      date: Long,
                                      val duration: Int,
                                      val description: String?) : ICommandExecutor {

    /**
     * This shadows the constructor parameter, so every later use of date sees the value aligned to
     * the UTC day start, not the raw timestamp.
     */
    private val date: Long = IssueWorkItemImpl.alignDateToDayStartInUTC(date)

    override fun getDebugDescription(): String {
        val sb = StringBuilder("")
        if (type != null) {
            sb.append(type.name).append(":")
        }
        val userTimeZone = currentUser.generalProfile.timeZone
        // The date is added only when its UTC day of month differs from today's day of month in
        // the current user's time zone. For example, work dated the 3rd while it is the 5th for
        // the user gives "type:<3rd>:duration", while work dated today gives "type:duration".
        if (DateTime(this.date, DateTimeZone.UTC).dayOfMonth != DateTime(System.currentTimeMillis(), userTimeZone).dayOfMonth) {
            sb
                    .append(DateTimeOperations.print(DateTimeOperations.convert(this.date, DateTimeZone.UTC),
                            DateFormats.getFormatter("date-no-year"),
                            localizer.locale))
                    .append(":")
        }
        sb.append(workTimeSettings.format(duration))
        // A null or empty description adds nothing, so the string ends with the formatted
        // duration.
        if (!description.isNullOrEmpty()) {
            sb.append(":").append(description)
        }
        return sb.toString()
    }

    override fun getPresentation(): String {
        val durationStr = workTimeSettings.format(duration)
        val dateStr = IssueWorkItemImpl.getFormattedDateNoYear(date)
        // With no work item type, the localized generic "work" label takes the place of the type
        // name.
        val workType = type?.name ?: localizer.localizedMsgInServerLocale("TimeTracking.work")
        return if (description.isNullOrEmpty())
            localizer.localizedMsgInServerLocale("AddWorkItemCommandExecutor.Add_{period}_of_work_on_{date}", durationStr, workType, dateStr)
        else
            localizer.localizedMsgInServerLocale("AddWorkItemCommandExecutor.Add_{period}_of_work_on_{date}_with_description_{2}",
                    durationStr, workType, dateStr, description)
    }

    override fun getField(): IField {
        return predefinedFieldWork
    }

    override fun execute(issue: Entity) {
        val xdIssue = issue.toXd<XdIssue>()
        // The enabled check comes before the permission check, so a project with time tracking off
        // fails with IllegalStateException whatever the user's rights.
        if (!xdIssue.project.timeTrackingSettings.enabled) {
            throw IllegalStateException("Time tracking is disabled")
        }
        if (!xdIssue.project.canCreateWorkItem()) {
            throw ForbiddenException("You are not allowed to create work item")
        }
        // The work item's author is the logged-in user, not any user named in the command.
        val user = loggedInUser.toXd<XdUser>()

        XdIssueWorkItem.new(xdIssue, user, date) {
            duration = this@AddWorkItemCommandExecutor.duration
            description = this@AddWorkItemCommandExecutor.description
            type = this@AddWorkItemCommandExecutor.type
        }
    }

    override fun isTailCommand(): Boolean {
        return false
    }
}
