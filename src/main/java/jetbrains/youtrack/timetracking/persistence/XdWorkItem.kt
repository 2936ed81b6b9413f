/*
 * Extension helpers that tie issues to their work items, normalize timestamps to the start of a
 * day in UTC, and create items. The timestamp helpers choose a timezone from the given user's
 * profile, or from the application when there is no user. recalculate reads the issue-filtered
 * workItems query and writes their summed duration into the project's spent-time field.
 * addWorkItem uses a UTC-aligned current date by default.
 */
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_N

val XdIssue._workItems: XdMutableQuery<XdBaseWorkItem> by xdLink0_N(
  XdBaseWorkItem::issue,
  dbPropertyName = XdBaseWorkItem.ASSOCIATION_ID,
  dbOppositePropertyName = XdBaseWorkItem.ASSOCIATION_ID
)

fun Long.toMidnightInUTC(user: XdUser? = loggedInUserOrNull?.toXd()): Long {
  // Values already at UTC midnight are returned unchanged, so the timezone lookup only happens for
  // other values.
  return if (isMidnightInUTC()) this else {
    val timezone = if (user == null) {
      xdApplicationMetaData.timezone
    } else {
      userProfileService.getGeneralUserProfile(user.entity).timeZone
    }

    DateMath.getSameDateStartInUTC(this, timezone)
  }
}

fun Long.isMidnightInUTC(): Boolean = DateMath.isDateStartInUTC(this)

/**
 * Unlike _workItems, which holds every base work item on the association, this filters only issue
 * work items pointing at this issue.
 */
val XdIssue.workItems: XdQuery<XdIssueWorkItem> get() = XdIssueWorkItem.filter { it.issue eq this@workItems }

fun XdIssue.recalculate(propagateToSubtasks: Boolean) {
  val tts = project.timeTrackingSettings
  val spentTime = tts.spentTime
  // When there are no items, time tracking is disabled or no spent-time field is set, nothing is
  // written and the field keeps its earlier value.
  if (!workItems.isEmpty && tts.enabled && spentTime != null) {
    val prototype = spentTime.prototype
    // The durations are summed from zero, so items of 30, 45 and 15 give 90, which is then stored
    // as minutes.
    val itemsDuration = workItems.asIterable().fold(0) { acc, it -> acc + it.duration }

    periodFieldType.setValueInMinutes(this.entity, prototype.entity, itemsDuration, propagateToSubtasks)
  }
}

fun XdIssue.addWorkItem(
  author: XdUser = loggedInUser.toXd(),
  date: Long = IssueWorkItemImpl.alignDateToDayStartInUTC(System.currentTimeMillis()),
  init: XdIssueWorkItem.() -> Unit = {}
): XdIssueWorkItem {
  return XdIssueWorkItem.new(this, author, date, init)
}
