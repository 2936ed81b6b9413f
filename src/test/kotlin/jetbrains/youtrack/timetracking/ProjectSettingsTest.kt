/*
 * Tests a project's time tracking settings through persistence and through two REST resources. The
 * tests cover the defaults a new project receives, reading and updating the settings through the
 * plugin resource and through the older admin resource, and attaching and detaching work item
 * types. They also cover the refusals for wrong fields, unknown types, disabled tracking and
 * missing permissions. Both resources come from the service locator, and after each write the
 * tests read the stored result back through h.project.timeTrackingSettings.
 */
package jetbrains.youtrack.timetracking

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.charisma.plugin.PluginResource
import jetbrains.charisma.smartadmin.rest.ProjectCustomFieldRef
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.runtime.ParameterTransformer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.gaprest.ProjectTimeTrackingSettings
import jetbrains.youtrack.timetracking.gaprest.TimeTrackingProjectPluginExtension
import jetbrains.youtrack.timetracking.gaprest.WorkItemType
import jetbrains.youtrack.timetracking.oldrest.AdminTimeTrackingResource
import jetbrains.youtrack.timetracking.oldrest.pojo.TimeTrackingSettings
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ProjectSettingsTest {
    /**
     * This is a getter, so the bean is looked up again on every use instead of being held by the
     * test instance.
     */
    private val oldRest get() = ServiceLocator.getBean("old.timetracking.rest.AdminTimeTrackingResource") as AdminTimeTrackingResource

    /**
     * The project plugin bean is invoked with the REST wrapper of the project and returns the
     * singleton resource whose get and update read and write that project's settings.
     */
    @Suppress("UNCHECKED_CAST")
    private fun newRest(project: XdProject) = (ServiceLocator.getBean("projectTimeTrackingPlugin") as PluginResource<Project>)
        .invoke(XodusDatabase.wrap(Project::class, project.entity)) as YouTrackSingletonResource<ProjectTimeTrackingSettings>

    /**
     * Returns the project's period field for the prototype of that name; the tests call it so that
     * a field such as Remaining is on the project before the settings are pointed at it.
     */
    private fun periodField(h: TestHost, name: String) = periodFieldType.getProjectCustomField(h.project.entity, periodFieldType.getPrototype(name))

    /**
     * The old REST resource refers to fields by name only.
     */
    private fun ref(name: String) = ProjectCustomFieldRef().apply { setName(name) }

    /**
     * Names of the work item types attached to the project's settings, in query order.
     */
    private fun typeNames(h: TestHost) = h.project.timeTrackingSettings.workItemTypes.toList().map { it.name }

    /**
     * Meetings is created before the new project, yet the project gets only the default types, so
     * a newly created type is not attached by itself.
     */
    @Test
    fun `a new project gets its settings with the auto-attached types and the period fields`() {
        val h = TestHost()
        XdWorkItemType.new { name = "Meetings" }
        val project = XdProject.new { name = "Other"; shortName = "OTHER" }
        h.flush()
        val settings = project.timeTrackingSettings
        assertEquals(XdWorkItemType.defaultTypeNames, settings.workItemTypes.toList().map { it.name })
        assertEquals("Estimation", settings.estimate?.prototype?.name)
        assertEquals("Spent time", settings.spentTime?.prototype?.name)
        // Both fields carry the same periodFieldType instance, hence assertSame.
        assertSame(periodFieldType, settings.estimate?.prototype?.type)
        assertSame(periodFieldType, settings.spentTime?.prototype?.type)
    }

    @Test
    fun `new REST reads and updates the project's settings`() {
        val h = TestHost(Permission.READ_WORK_ITEM, Permission.UPDATE_PROJECT)
        val resource = newRest(h.project)
        val read = resource.get()
        assertEquals(true, read.enabled)
        assertEquals(XdWorkItemType.defaultTypeNames, read.workItemTypes.map { it.name })
        assertEquals("Estimation", read.estimate?.field?.xdEntity?.name)
        assertEquals("Spent time", read.timeSpent?.field?.xdEntity?.name)
        // The plugin extension reports 3 work item types for this project.
        assertEquals(3, (ServiceLocator.getBean("timeTrackingProjectPluginExtension") as TimeTrackingProjectPluginExtension).get(XodusDatabase.wrap(Project::class, h.project.entity)).workItemTypes.size)

        val remaining = periodField(h, "Remaining")
        val testing = XdWorkItemType.all().toList().first { it.name == "Testing" }
        // This update refers to fields and types by id. Estimation becomes spent time in the same
        // update that moves the estimate to Remaining, so the two never name the same field. The
        // types list replaces the attached types rather than adding to them.
        resource.update(ProjectTimeTrackingSettings().apply {
            enabled = false
            estimate = ProjectCustomField().apply { setId(remaining.toIdString()) }
            timeSpent = ProjectCustomField().apply { setId(h.project.timeTrackingSettings.estimate!!.entity.toIdString()) }
            workItemTypes = listOf(WorkItemType().apply { setId(testing.entity.toIdString()) })
        })
        h.flush()
        val settings = h.project.timeTrackingSettings
        assertEquals(false, settings.enabled)
        assertEquals("Remaining", settings.estimate?.prototype?.name)
        assertEquals("Estimation", settings.spentTime?.prototype?.name)
        assertEquals(listOf("Testing"), typeNames(h))
    }

    @Test
    fun `old REST reads and updates the settings and attaches and detaches types`() {
        val h = TestHost(Permission.READ_WORK_ITEM, Permission.UPDATE_PROJECT)
        // The old resource takes the project entity that the projectById parameter transformer
        // resolves from "DEMO".
        val project = ParameterTransformer.transform("projectById", "DEMO") as Entity
        // Called for its side effect: the Remaining field must be on the project for the lookup by
        // name below.
        periodField(h, "Remaining")
        val read = oldRest.get(project)
        assertEquals(listOf(true, "Estimation", "Spent time"), listOf(read.enabled, read.estimation?.getName(), read.spentTime?.getName()))

        // Only estimation is set in the request; enabled and spent time keep their values, as the
        // next check shows.
        assertEquals(200, oldRest.put(project, TimeTrackingSettings().apply { estimation = ref("Remaining") }).status)
        val settings = h.project.timeTrackingSettings
        assertEquals(listOf(true, "Remaining", "Spent time"), listOf(settings.enabled, settings.estimate?.prototype?.name, settings.spentTime?.prototype?.name))

        val meetings = XdWorkItemType.new { name = "Meetings" }
        h.flush()
        val type = ParameterTransformer.transform("workTypeById", meetings.entity.toIdString()) as XdWorkItemType
        // Adding the same type twice answers 200 both times, and the type is listed once.
        repeat(2) { assertEquals(200, oldRest.addWorkType(project, type).status) }
        assertEquals(XdWorkItemType.defaultTypeNames + "Meetings", oldRest.getWorkType(project).map { it.name })
        // Deleting it twice also answers 200 both times, and the list returns to the defaults.
        repeat(2) { assertEquals(200, oldRest.deleteWorkType(project, type).status) }
        h.flush()
        assertEquals(XdWorkItemType.defaultTypeNames, oldRest.getWorkType(project).map { it.name })
    }

    @Test
    fun `wrong fields, an unknown type and disabled tracking are refused`() {
        val h = TestHost(Permission.READ_WORK_ITEM, Permission.UPDATE_PROJECT)
        val project = h.project.entity
        // Points is an integer field on the project, used to test a non-period field as spent
        // time.
        integerFieldType.getProjectCustomField(project, integerFieldType.getPrototype("Points"))
        h.flush()
        val wrongType = assertThrows(ConstraintsValidationException::class.java) {
            oldRest.put(project, TimeTrackingSettings().apply { spentTime = ref("Points") })
        }
        assertEquals("Points field should have period type.", wrongType.message)

        // Setting estimation to the field already used as spent time is refused, and the estimate
        // stays Estimation.
        val same = assertThrows(ConstraintsValidationException::class.java) {
            oldRest.put(project, TimeTrackingSettings().apply { estimation = ref("Spent time") })
        }
        assertEquals("Spent time and estimation cannot be the same field", same.message)
        assertEquals("Estimation", h.project.timeTrackingSettings.estimate?.prototype?.name)

        // An id that matches no type fails while the parameter is being resolved, before any
        // resource method runs.
        assertThrows(NotFoundException::class.java) { ParameterTransformer.transform("workTypeById", "99-99") }

        h.project.timeTrackingSettings.enabled = false
        h.flush()
        // With tracking disabled, listing the project's types is a bad request.
        assertThrows(BadRequestException::class.java) { oldRest.getWorkType(project) }
    }

    @Test
    fun `missing permissions hide the types and refuse the changes`() {
        // Holding only READ_WORK_ITEM, the user is forbidden on both update paths, and the
        // settings stay enabled.
        val h = TestHost(Permission.READ_WORK_ITEM)
        val project = h.project.entity
        assertThrows(ForbiddenException::class.java) { newRest(h.project).update(ProjectTimeTrackingSettings().apply { enabled = false }) }
        assertThrows(ForbiddenException::class.java) { oldRest.put(project, TimeTrackingSettings().apply { enabled = false }) }
        assertEquals(true, h.project.timeTrackingSettings.enabled)

        // bob has UPDATE_PROJECT but not READ_WORK_ITEM: the new resource answers with no types,
        // while the old one refuses the read altogether.
        val bob = XdUser.new { login = "bob" }
        Permissions.grant(bob, Permission.UPDATE_PROJECT)
        h.flush()
        CurrentUserProvider.setLoggedInUser(bob.entity)
        assertEquals(emptyList<WorkItemType>(), newRest(h.project).get().workItemTypes)
        assertThrows(ForbiddenException::class.java) { oldRest.get(project) }
    }
}
