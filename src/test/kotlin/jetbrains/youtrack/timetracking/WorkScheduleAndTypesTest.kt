/*
 * Tests the global work schedule in workTimeSettings, which converts between minutes and Periods
 * counted in work days and weeks. The schedule also parses and formats period text and decides
 * work days per time zone. Both the schedule and the work item types are changed through admin
 * resources from TimeTrackingResource. Changes are checked after a flush, and invalid values are
 * refused by that flush.
 */
package jetbrains.youtrack.timetracking

import java.util.Locale
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.gap.resource.components.impl.SingleValueResource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.LocalizationService
import jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP
import jetbrains.youtrack.core.security.Permission.READ_WORK_ITEM
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.timetracking.gaprest.TimeTrackingResource
import jetbrains.youtrack.timetracking.gaprest.WorkItemType
import jetbrains.youtrack.timetracking.gaprest.WorkTimeSettings
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.plugin.FormatArgumentException
import jetbrains.youtrack.timetracking.plugin.WeekDays.*
import kotlinx.dnq.query.toList
import org.joda.time.DateTimeZone
import org.joda.time.Period
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class WorkScheduleAndTypesTest {
    private val friday23h = 1_700_262_000_000L // 2023-11-17T23:00Z, Saturday in UTC+2

    private fun settingsResource() = TimeTrackingResource().getSubResource("workTimeSettings") as SingleValueResource<*>

    @Suppress("UNCHECKED_CAST")
    private fun typesResource() = TimeTrackingResource().getSubResource("workItemTypes")
        as XodusRootEntitySequenceResource<WorkItemType, *>

    private fun typeNames() = XdWorkItemType.all().toList().map { it.name }

    @Test
    fun `the work schedule converts, parses, formats and is set by admins`() {
        val h = TestHost(READ_WORK_ITEM, ADMIN_UPDATE_APP)
        val s = workTimeSettings
        // With 8 hours a day and 5 days a week, a week is 2400 minutes, so 2460 is one week and
        // one hour.
        assertEquals(Period.weeks(1).withHours(1), s.getPeriod(2460))
        assertEquals(2460, s.getMinutes(Period.weeks(1).withHours(1)))
        // Surrounding spaces are dropped; Period's arguments run years, months, weeks, days,
        // hours, minutes, seconds, millis.
        assertEquals(Period(0, 0, 1, 2, 3, 45, 0, 0), s.parse(" 1w 2d 3h 45m "))
        assertEquals("1w 1h", s.format(2460))
        // The zone decides which calendar day the instant falls on.
        assertTrue(s.isWorkDay(friday23h, DateTimeZone.UTC))
        assertFalse(s.isWorkDay(friday23h, DateTimeZone.forOffsetHours(2)))

        val admin = settingsResource()
        // The resource sends work days as numbers, Monday as 1.
        assertEquals(listOf(8, 5, listOf(1, 2, 3, 4, 5)),
            (admin.get() as WorkTimeSettings).run { listOf(hoursADay, daysAWeek, workDays) })
        @Suppress("UNCHECKED_CAST")
        (admin as SingleValueResource<WorkTimeSettings>).update(WorkTimeSettings().apply { hoursADay = 6; workDays = listOf(1, 3, 5) })
        h.flush()
        assertEquals(listOf(6, 3, listOf(MONDAY, WEDNESDAY, FRIDAY)), listOf(s.hoursInDay, s.daysInWeek, s.workWeekDays))
        // A week is now 3 × 6 × 60 = 1080 minutes, so 1110 is one week and 30 minutes.
        assertEquals(Period.weeks(1).withMinutes(30), s.getPeriod(3 * 6 * 60 + 30))
    }

    @Test
    fun `the work schedule refuses bad text and values, the admin resource non-admins`() {
        val h = TestHost(READ_WORK_ITEM)
        assertThrows<FormatArgumentException> { workTimeSettings.parse("soon") }
        // Each bad pair fails at flush with its own message, and the settings read 8 and 5 again
        // afterwards, so every pair starts from the defaults.
        for ((hoursDays, message) in listOf(
            (0 to 5) to "You cannot have zero hours in a day",
            (-1 to 5) to "Cannot have a negative number of hours in a day",
            (25 to 5) to "You cannot have more than 24 hours in a day",
            (8 to 0) to "You cannot have a negative or zero number of days in a week",
            (8 to 8) to "You cannot have more than 7 days in a week")) {
            workTimeSettings.hoursADay = hoursDays.first
            workTimeSettings.daysAWeek = hoursDays.second
            assertEquals(message, assertThrows<ConstraintsValidationException> { h.flush() }.message)
            assertEquals(listOf(8, 5), listOf(workTimeSettings.hoursADay, workTimeSettings.daysAWeek))
        }
        @Suppress("UNCHECKED_CAST")
        val admin = settingsResource() as SingleValueResource<WorkTimeSettings>
        // Without ADMIN_UPDATE_APP, both admin resources refuse changes.
        assertThrows<ForbiddenException> { admin.update(WorkTimeSettings().apply { hoursADay = 6 }) }
        assertThrows<ForbiddenException> { typesResource().create(WorkItemType().apply { name = "Review" }) }
        CurrentUserProvider.setLoggedInUser(XdUser.new { login = "bob" }.entity)
        // A user with no permissions gets NotFound from the root resource.
        assertThrows<NotFoundException> { TimeTrackingResource().get() }
    }

    @Test
    fun `admins list, create, rename and delete work item types, and a locale change renames the defaults`() {
        val h = TestHost(READ_WORK_ITEM, ADMIN_UPDATE_APP)
        val types = typesResource()
        assertEquals(listOf("Development", "Testing", "Documentation"), types.get().map { it.name })
        // All three default types are attached automatically.
        assertTrue(XdWorkItemType.all().toList().all { it.autoAttached })

        val review = types.create(WorkItemType().apply { name = " Review " })
        h.flush()
        types.update(review.getId()!!, WorkItemType().apply { name = "Code review" })
        val testing = types.get().first { it.name == "Testing" }
        types.delete(testing.getId()!!)
        h.flush()
        // Deleting Testing removes it from the global list and from the project; the created type
        // sits at the end of the global list but is not added to the project.
        assertEquals(listOf("Development", "Documentation", "Code review"), typeNames())
        assertEquals(listOf("Development", "Documentation"), h.project.timeTrackingSettings.workItemTypes.toList().map { it.name })

        (ServiceLocator.getBean("localizationController") as LocalizationService).changeLocale(Locale.GERMAN)
        h.flush()
        // The locale change renames only the default types; the type an admin named keeps its
        // name.
        assertEquals(listOf("Entwicklung", "Dokumentation", "Code review"), typeNames())
    }

    @Test
    fun `work item type names must be unique and not empty`() {
        val h = TestHost(READ_WORK_ITEM, ADMIN_UPDATE_APP)
        val types = typesResource()
        // A second type named Testing is refused at flush.
        XdWorkItemType.new { name = "Testing" }
        assertThrows<ConstraintsValidationException> { h.flush() }
        val e = assertThrows<ConstraintsValidationException> {
            types.create(WorkItemType().apply { name = "  " })
            h.flush()
        }
        // A name of blanks counts as empty, and the list is unchanged after both refusals.
        assertEquals("Work item type name cannot be empty", e.message)
        assertEquals(listOf("Development", "Testing", "Documentation"), typeNames())
    }
}
