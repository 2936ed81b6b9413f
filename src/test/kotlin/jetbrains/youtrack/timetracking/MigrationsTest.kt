/*
 * Tests the time tracking migrations. A store is put into older shapes with events and flush
 * triggers off, every applied-migration record is deleted, and the whole list is run again. The
 * assertions then check each migrated value: work days, missing settings and types, dates moved to
 * a day start, creators and timestamps, time zone ids, drafts and watch rules. A second pass marks
 * only the date repair as not applied and checks that it alone runs and keeps the first original
 * date.
 */
package jetbrains.youtrack.timetracking

import host.Host
import jetbrains.charisma.eventSource.eventProvider
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.refactoring.RefactoringRunner
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemDraft
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.plugin.WeekDays
import jetbrains.youtrack.timetracking.refactorings.RefactoringFixCorruptedWorkItemDate
import kotlinx.dnq.BeforeFlushTriggers
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MigrationsTest {
    /**
     * Parses an ISO date-time as UTC and returns its milliseconds.
     */
    private fun utc(s: String) = DateTime(s, DateTimeZone.UTC).millis

    /** Stores what [block] changes as a store of an older version held it: no events, no checks of today's rules. */
    private fun olderShape(h: TestHost, block: () -> Unit) = EventProducerImpl.withoutEvents {
        Host.store.flushListeners -= BeforeFlushTriggers
        // The before-flush triggers go back to the head of the listeners even if the block fails,
        // so later flushes run them first again.
        try { block(); h.flush() } finally { Host.store.flushListeners.add(0, BeforeFlushTriggers) }
    }

    @Test
    fun `the migrations bring a store of the older shapes to the current one`() {
        val h = TestHost()
        val session = Host.store.threadSession
        val list = Host.context.getBean("timeTrackingRefactoringsList") as RefactoringList
        val bob = XdUser.new { login = "bob"; profile = XdUserProfile.new { timezoneId = "Nowhere/Zone" } }
        h.user.profile = XdUserProfile.new { timezoneId = "Europe/Berlin" }
        val other = XdProject.new { name = "Other"; shortName = "OTH" }
        // Created and then edited in two flushes, so there is an add event and a later change
        // event to rebuild created and updated from.
        val edited = XdIssueWorkItem.new { issue = h.issue; duration = 10 }
        h.flush()
        edited.duration = 20
        h.flush()
        // Lower bound for the created time the migration gives the draft.
        val before = System.currentTimeMillis()

        lateinit var undated: XdIssueWorkItem
        lateinit var draft: XdWorkItemDraft
        olderShape(h) {
            // With no applied records, every migration in the list counts as not yet run.
            session.getAll(XdRefactoring.APPLIED).toList().forEach { it.delete() }
            // Three days a week and an empty work-day mask; the migration derives the first three
            // week days.
            workTimeSettings.daysAWeek = 3
            workTimeSettings._worksDaysOfWeek = 0
            // The other project loses its settings and every type is deleted, so the migrations
            // must recreate them.
            other.timeTrackingSettings.also { it.workItemTypes.clear() }.delete()
            other.entity.setLink("timeTrackingSettings", null)
            XdWorkItemType.all().toList().forEach { it.usages.clear(); it.delete() }
            // A stored date that is not at a day start, with creator, created and updated all
            // removed.
            edited.entity.setProperty("date", utc("2020-03-10T23:30"))
            listOf("creator", "created", "updated").forEach { edited.entity.deleteProperty(it); edited.entity.deleteLinks(it) }
            // No date and no created time, but a creator that the migration must keep.
            undated = XdIssueWorkItem.new { issue = h.issue; creator = bob }
            undated.entity.deleteProperty("date")
            undated.entity.deleteProperty("created")
            draft = XdWorkItemDraft.new { issue = h.issue }
            draft.entity.deleteProperty("created")
            // An id the migration rewrites to the one asserted below.
            xdApplicationMetaData.defaultTimeZoneId = "Asia/Riyadh87"
            // One rule notifies on issue updates and one has no flags; the time tracking flag
            // should follow the issue-update flag.
            XdWatchRule.new { this[RuleType.NOTIFY_ON_ISSUE_UPDATE] = true }
            XdWatchRule.new { mask = 0 }
        }

        // applyAll returns the names of the migrations it ran, here the whole list in its order.
        assertEquals(list.refactorings.map { it.name }, RefactoringRunner.applyAll(list))

        assertEquals(listOf(WeekDays.MONDAY, WeekDays.TUESDAY, WeekDays.WEDNESDAY), workTimeSettings.worksDaysOfWeek)
        assertEquals(other, other.timeTrackingSettings.project)
        assertEquals(XdWorkItemType.defaultTypeNames, XdWorkItemType.all().toList().filter { it.autoAttached }.map { it.name })
        listOf(h.project, other).forEach {
            assertEquals(XdWorkItemType.defaultTypeNames, it.timeTrackingSettings.workItemTypes.toList().map { t -> t.name })
        }
        // Berlin's day of 2020-03-10T23:30Z is the 11th.
        assertEquals(utc("2020-03-10T23:30"), edited.oldDate)
        // Berlin is one hour ahead of UTC in winter, so 23:30 UTC falls on the next day there, and
        // that day's UTC midnight is stored. The raw value moves to oldDate.
        assertEquals(utc("2020-03-11T00:00"), edited.date)
        val today = DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().millis
        // An item without a date gets today's UTC midnight.
        assertEquals(today, undated.date)
        // A missing creator becomes the author, and an existing creator is kept.
        assertEquals(h.user, edited.creator)
        assertEquals(bob, undated.creator)
        val events = eventProvider.getEventsDirect(edited.entity)
        // created and updated are rebuilt from the first and last events of the item.
        assertEquals(events.first().timestamp, edited.created)
        assertEquals(events.last().timestamp, edited.updated)
        assertEquals(today, undated.created)
        assertNull(undated.updated)
        assertTrue(draft.created >= before)
        assertEquals("Asia/Riyadh", xdApplicationMetaData.defaultTimeZoneId)
        // The unknown zone id is cleared and the valid one is kept.
        assertNull(bob.profile!!.timezoneId)
        assertEquals("Europe/Berlin", h.user.profile!!.timezoneId)
        // The time tracking flag copies each rule's issue-update flag.
        assertEquals(listOf(true, false), XdWatchRule.all().toList().map { it[RuleType.NOTIFY_ON_TIME_TRACKING] })

        // A later store: only the corrupted-date repair is new; it keeps the first recorded original date.
        session.getAll(XdRefactoring.APPLIED).toList().single { it.getProperty("name") == RefactoringFixCorruptedWorkItemDate().name }.delete()
        // Corrupts the date again, to 23:30 UTC one day later.
        olderShape(h) { edited.entity.setProperty("date", utc("2020-03-11T23:30")) }
        assertEquals(listOf(RefactoringFixCorruptedWorkItemDate().name), RefactoringRunner.applyAll(list))
        assertEquals(utc("2020-03-12T00:00"), edited.date)
        // The second repair does not overwrite the oldDate recorded by the first.
        assertEquals(utc("2020-03-10T23:30"), edited.oldDate)
    }
}
