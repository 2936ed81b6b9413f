/*
 * Migration that snaps every work item's date to a UTC midnight. It uses the author's profile time
 * zone and substitutes today's UTC midnight when the stored date cannot be read.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class RefactoringFixWorkItemDates : XdRefactoring() {
    override val name: String = "jetbrains.youtrack.timetracking.refactoring.RefactoringFixWorkItemDates"

    override fun apply(meta: XdApplicationMetaData) {
        // Computed once before the batch loop, so every unreadable item gets the same value.
        val defaultDate = DateTime(System.currentTimeMillis(), DateTimeZone.UTC).withTimeAtStartOfDay()
        XdIssueWorkItem.all().processInBatches("RefactoringFixWorkItemDates: %d work items processed") { workItem ->
            val date: Long? = try { workItem._date } catch (e: Exception) { null }
            if (date != null) {
                // add oldDate here
                workItem.oldDate = date
                // The instant is read in the author's zone, those local fields are kept as UTC,
                // and the result is truncated to midnight. For example, 23:00 UTC for a UTC+3
                // author reads as 02:00 the next day, so it becomes the next day's UTC midnight.
                workItem._date = DateTime(date, userProfileService.getGeneralUserProfile(workItem.author.entity).timeZone).withZoneRetainFields(DateTimeZone.UTC).withTimeAtStartOfDay().millis
            } else {
                workItem._date = defaultDate.millis
            }
        }
        markApplied()
    }
}
