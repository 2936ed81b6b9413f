/*
 * Checks what Host.start sets up before any project exists: an association from issues to work
 * items in the model metadata, a default work schedule of 8 hours, 5 days, Monday to Friday, and
 * the "PERIODS" prefix tree. A project created afterwards gets the default work item types in its
 * time-tracking settings once the session is flushed.
 */
package jetbrains.youtrack.timetracking

import host.Host
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.XdBaseWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.plugin.WeekDays
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the host start sets the plug-in up`() {
        Host.start()
        val workItems = Host.store.modelMetaData.getEntityMetaData(XdIssue.entityType)
            .getAssociationEndMetaData(XdBaseWorkItem.ASSOCIATION_ID)
        assertEquals(XdBaseWorkItem.entityType, workItems?.oppositeEntityType)

        assertEquals(8, workTimeSettings.hoursInDay)
        assertEquals(5, workTimeSettings.daysInWeek)
        assertEquals(listOf(WeekDays.MONDAY, WeekDays.TUESDAY, WeekDays.WEDNESDAY, WeekDays.THURSDAY, WeekDays.FRIDAY),
            workTimeSettings.workWeekDays.toList())
        assertNotNull(prefixTrees.getTree("PERIODS"))

        val project = XdProject.new { name = "Demo"; shortName = "DEMO" }
        Host.store.threadSession.flush()
        // Compared by name and in order, so the project's list must match defaultTypeNames
        // exactly.
        assertEquals(XdWorkItemType.defaultTypeNames, project.timeTrackingSettings.workItemTypes.toList().map { it.name })
    }
}
