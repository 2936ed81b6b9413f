/*
 * Tests how an issue's spent-time and estimate period fields follow from its work items, its
 * subtasks, moves between projects and the project's time-tracking settings. Each test starts from
 * a TestHost, which gives a project with tracking on and one issue. Each test flushes the session
 * before it checks a value, so the values asserted are the ones after the flush has run. Refused
 * changes surface as a ConstraintsValidationException thrown by that flush. The helpers read or
 * find period fields by prototype name through periodFieldType, and refusal pairs a pending change
 * with the message of the flush that rejects it.
 */
package jetbrains.youtrack.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.addWorkItem
import jetbrains.youtrack.timetracking.persistence.estimateInMinutes
import jetbrains.youtrack.timetracking.persistence.spentTimeInMinutes
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.ttEstimate
import jetbrains.youtrack.timetracking.persistence.ttSpentTime
import kotlinx.dnq.toXd
import org.joda.time.Period
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SpentTimeTest {
    /**
     * Finds the project's custom field built from the named period prototype, typed as
     * XdPeriodProjectCustomField, so a test can point the settings at it or put a condition on it.
     */
    private fun field(project: XdProject, name: String) = periodFieldType.getProjectCustomField(
        project.entity, periodFieldType.getPrototype(name)).toXd<XdPeriodProjectCustomField>()

    /** The issue's value of the named period field, in minutes. */
    private fun XdIssue.minutes(name: String) =
        periodFieldType.getValueInMinutes(this, periodFieldType.getPrototype(name).toXd<XdCustomFieldPrototype>())

    /**
     * The change runs outside assertThrows, so an exception thrown by the change itself fails the
     * test instead of passing as a refusal; only the following flush must throw, and its message,
     * which may be null, is returned.
     */
    private fun refusal(h: TestHost, change: () -> Unit): String? {
        change()
        return assertThrows<ConstraintsValidationException> { h.flush() }.message
    }

    @Test
    fun `adding, editing and deleting work items change the spent time`() {
        val h = TestHost()
        // Items of 30 and 90 minutes give 120; editing the first to 45 gives 45 + 90 = 135;
        // deleting it leaves 90.
        val item = h.issue.addWorkItem { duration = 30 }
        h.issue.addWorkItem { duration = 90 }
        h.flush()
        assertEquals(120, h.issue.spentTimeInMinutes)
        item.duration = 45
        h.flush()
        assertEquals(135, h.issue.spentTimeInMinutes)
        item.delete()
        h.flush()
        assertEquals(90, h.issue.spentTimeInMinutes)
    }

    @Test
    fun `spent time stays while tracking is off or without a spent-time field, accessors read and store`() {
        // With tracking off, the 30-minute item leaves the field empty rather than counting 30.
        val h = TestHost(trackingEnabled = false)
        h.issue.addWorkItem { duration = 30 }
        h.flush()
        assertNull(h.issue.minutes("Spent time"))

        val settings = h.project.timeTrackingSettings
        settings.enabled = true
        // Tracking is on again but no field is chosen for spent time, so the next item also writes
        // nothing.
        settings.spentTime = null
        h.flush()
        h.issue.addWorkItem { duration = 30 }
        h.flush()
        assertNull(h.issue.minutes("Spent time"))
        h.issue.spentTimeInMinutes = 5 // no field: nothing stored
        assertNull(h.issue.spentTimeInMinutes)

        // The estimate field is still chosen, so its accessors work: two hours read back as 120
        // minutes and as the same Period.
        h.issue.ttEstimate = Period.hours(2)
        assertEquals(120, h.issue.estimateInMinutes)
        assertEquals(Period.hours(2), h.issue.ttEstimate)
        settings.spentTime = field(h.project, "Spent time")
        // With the field chosen again, ttSpentTime writes through: ten minutes read back as 10.
        h.issue.ttSpentTime = Period.minutes(10)
        assertEquals(10, h.issue.minutes("Spent time"))
    }

    @Test
    fun `subtasks roll their spent time and estimate up to the parent`() {
        val h = TestHost()
        val sub = h.newIssue(2)
        sub.addWorkItem { duration = 30 }
        sub.estimateInMinutes = 40
        h.flush()
        // Linking hands the subtask's 30 spent and 40 estimate to the parent; unlinking takes both
        // back to 0, not to null.
        sub.parent = h.issue
        h.flush()
        assertEquals(30 to 40, h.issue.spentTimeInMinutes to h.issue.estimateInMinutes)
        sub.parent = null
        h.flush()
        assertEquals(0 to 0, h.issue.spentTimeInMinutes to h.issue.estimateInMinutes)

        // A parent estimate of its own (not the subtasks' sum) is kept; spent time still rolls up.
        h.issue.estimateInMinutes = 100
        h.flush()
        sub.parent = h.issue
        h.flush()
        // The parent's own 100 is not replaced by the subtask's 40, while the 30 spent minutes
        // still roll up.
        assertEquals(30 to 100, h.issue.spentTimeInMinutes to h.issue.estimateInMinutes)

        // A link that closes a cycle adds nothing.
        h.issue.parent = sub
        h.flush()
        // Both stay at 30: the parent does not count the subtask's time twice, and the subtask
        // does not take the parent's.
        assertEquals(30 to 30, h.issue.spentTimeInMinutes to sub.spentTimeInMinutes)

        // A new issue takes its subtasks' sums.
        val parent = h.newIssue(3)
        // These values are set directly, without work items; the new parent has none of its own
        // and takes 20 and 25 when linked.
        val other = h.newIssue(4).apply { spentTimeInMinutes = 20; estimateInMinutes = 25 }
        h.flush()
        other.parent = parent
        h.flush()
        assertEquals(20 to 25, parent.spentTimeInMinutes to parent.estimateInMinutes)
    }

    @Test
    fun `a cleared estimate is refilled from the subtasks`() {
        val h = TestHost()
        h.newIssue(2).apply { estimateInMinutes = 30; parent = h.issue }
        h.newIssue(3).apply { estimateInMinutes = 20; parent = h.issue }
        h.flush()
        // An estimate of its own, 80, replaces the subtasks' sum; clearing it brings back 30 + 20
        // = 50.
        h.issue.estimateInMinutes = 80
        h.flush()
        h.issue.estimateInMinutes = null
        h.flush()
        assertEquals(50, h.issue.estimateInMinutes)
    }

    @Test
    fun `moving an issue recounts it, or takes its spent time off its parent`() {
        val h = TestHost()
        val other = XdProject.new { name = "Other"; shortName = "OTH" }
        h.flush()
        other.timeTrackingSettings.enabled = true
        h.issue.addWorkItem { duration = 30 }
        h.flush()
        // A hand-set 100 disagrees with the single 30-minute item; the move to a project with
        // tracking on recounts from the items and gives 30.
        h.issue.spentTimeInMinutes = 100
        h.flush()
        h.issue.project = other
        h.flush()
        assertEquals(30, h.issue.spentTimeInMinutes)

        other.timeTrackingSettings.enabled = false
        h.flush()
        // This 90-minute item is added while the issue sits in a project with tracking off; moving
        // back recounts 30 + 90 = 120.
        h.issue.addWorkItem { duration = 90 }
        h.flush()
        h.issue.project = h.project // from a project without tracking
        h.flush()
        assertEquals(120, h.issue.spentTimeInMinutes)

        // To a project without the spent-time field: the parent loses the subtask's time from
        // its own field, though the subtask's project tracks in another one.
        val third = XdProject.new { name = "Third"; shortName = "THI" }
        h.flush()
        third.timeTrackingSettings.apply { enabled = true; spentTime = field(third, "Work time") }
        val sub = h.newIssue(2, third)
        sub.addWorkItem { duration = 50 }
        h.flush()
        // Linking adds the subtask's 50 to the parent's 120; the move then takes it off again,
        // leaving 70, and the parent's Work time field stays empty.
        sub.parent = h.issue
        h.flush()
        sub.project = other
        h.flush()
        assertEquals(70 to null, h.issue.spentTimeInMinutes to h.issue.minutes("Work time"))
    }

    @Test
    fun `several changes to a subtask in one flush reach its ancestors once`() {
        val h = TestHost()
        val sub = h.newIssue(2)
        val leaf = h.newIssue(3)
        h.flush()
        sub.parent = h.issue
        leaf.parent = sub
        h.flush()
        // Two items in one flush give the leaf 12, and each ancestor shows the same 12, not 5, 7
        // or 24.
        leaf.addWorkItem { duration = 5 }
        leaf.addWorkItem { duration = 7 }
        h.flush()
        assertEquals(listOf(12, 12, 12), listOf(h.issue, sub, leaf).map { it.spentTimeInMinutes })
    }

    @Test
    fun `a new spent-time field or new settings recount each issue from its work items`() {
        val h = TestHost()
        val settings = h.project.timeTrackingSettings
        val spentTime = settings.spentTime!!
        val workTime = field(h.project, "Work time")
        val sub = h.newIssue(2)
        val idle = h.newIssue(3)
        h.flush()
        sub.parent = h.issue
        h.issue.addWorkItem { duration = 10 }
        sub.addWorkItem { duration = 20 }
        // idle gets 7 minutes written straight into Work time and has no work items.
        periodFieldType.setValueInMinutes(idle.entity, workTime.prototype.entity, 7)
        h.flush()

        settings.spentTime = workTime
        h.flush()
        // Recounting from work items gives the parent its own 10 plus the subtask's 20, the
        // subtask 20, and idle null, so the hand-written 7 is dropped.
        assertEquals(listOf(30, 20, null), listOf(h.issue, sub, idle).map { it.minutes("Work time") })
        settings.spentTime = spentTime // back to a field that holds values
        h.flush()
        assertEquals(30 to 20, h.issue.spentTimeInMinutes to sub.spentTimeInMinutes)

        // The hand-set 999 gives way to the count from work items, 10 + 20 = 30, once new settings
        // are created for the project.
        h.issue.spentTimeInMinutes = 999
        h.flush()
        XdTimeTrackingSettings.new(h.project) {
            enabled = true
            XdTimeTrackingSettings.mpsType.initDefaults(entity)
        }
        h.flush()
        assertEquals(30, h.issue.spentTimeInMinutes)
    }

    @Test
    fun `conditions on the tracking fields are refused while tracking is on`() {
        val h = TestHost()
        val settings = h.project.timeTrackingSettings
        // While tracking is on, a condition on either chosen field is refused at flush with a
        // message naming the field's role.
        assertEquals(
            "Cannot add a condition to the field used for estimation while time tracking is enabled",
            refusal(h) { settings.estimate!!.condition = "State: Open" })
        assertEquals(
            "Cannot add a condition to the field used for spent time while time tracking is enabled",
            refusal(h) { settings.spentTime!!.condition = "State: Open" })
        // The conditional field flushes without complaint while unused; choosing it for spent time
        // is what gets refused.
        val conditional = field(h.project, "Work time").apply { condition = "State: Open" }
        h.flush()
        assertEquals("Time tracking cannot use a conditional field", refusal(h) { settings.spentTime = conditional })

        // With tracking off the condition stays and both fields stop being used.
        settings.enabled = false
        h.flush()
        settings.estimate!!.condition = "State: Open"
        h.flush()
        assertNull(settings.estimate)
        assertNull(settings.spentTime)
    }
}
