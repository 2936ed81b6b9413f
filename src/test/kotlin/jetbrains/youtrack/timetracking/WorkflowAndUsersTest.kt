/*
 * Covers the plug-in's hooks into the rest of the application, found as beans in Host.context.
 * These are the workflow property resolver and change analyzer for an issue's work items, the user
 * merge and delete handler, and the issue copy handler. They also include user activity and
 * profile, usage statistics and the full-text provider. WF_WorkItemImpl and XdIssueWorkItem.find
 * are checked directly. Each test builds a TestHost, adds work items with addWorkItem, flushes,
 * and reads the result back through the hook.
 */
package jetbrains.youtrack.timetracking

import host.Host
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.profile.UserActivityPlugin
import jetbrains.charisma.persistence.user.profile.UserProfile
import jetbrains.charisma.persistent.IssueCopyHandler
import jetbrains.charisma.persistent.WorkItemsTextProvider
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.database.EntityChangeType
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.security.Permission.READ_WORK_ITEM
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.persistence.*
import jetbrains.youtrack.timetracking.plugin.TimeTrackingUserActivity
import jetbrains.youtrack.timetracking.plugin.TimeTrackingUserProfile
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import webr.framework.controller.BaseApplication
import javax.ws.rs.BadRequestException
import org.junit.jupiter.api.assertThrows

class WorkflowAndUsersTest {
    /**
     * Collects every bean of the type from the host context; callers take single(), so a missing
     * or second registration fails the test.
     */
    private inline fun <reified T> beans() = Host.context.getBeansOfType(T::class.java).values.toList()
    /**
     * Milliseconds in a day.
     */
    private val day = 24 * 3600 * 1000L

    @Test
    fun `workflow scripts read, add and remove an issue's work items`() {
        val h = TestHost(READ_WORK_ITEM)
        val kept = h.issue.addWorkItem { duration = 30 }
        val gone = h.issue.addWorkItem { duration = 60 }
        h.flush()
        // The one resolver factory registered for the Issue type's workItems property.
        val factory = beans<SpecificPropertyValueResolverFactory>()
            .single { it.getTypeName() == "Issue" && it.getPropertyName() == "workItems" }
        val resolver = factory.create(IterableWrapperFactory { it.toList() }, h.project.entity,
            Host.store.modelMetaData.getEntityMetaData("Issue")!!, "workItems")
        assertEquals(setOf(kept.entity, gone.entity), (resolver.get(h.issue.entity) as List<*>).toSet())
        // Nothing has changed since the flush, so no change is reported.
        assertFalse(resolver.isChanged(h.issue.entity))

        kept.duration = 45
        // The edit is not flushed yet, and the edited item is already reported.
        assertEquals(listOf(kept.entity), WF_WorkItemImpl.getEditedWorkItems(h.issue.entity).toList())
        val analyzer = beans<TransactionChangesAnalyzer>().single()
        // Exactly one of the pending changes is one the analyzer applies to: the update of the
        // item, traced back to its issue.
        val change = Host.store.threadSession.transientChangesTracker.changesDescription.single { analyzer.isApplicableTo(it) }
        assertEquals(EntityChangeType.UPDATE, change.changeType)
        assertEquals(setOf(h.issue.entity), analyzer.getAffectedIssues(change))
        assertTrue(resolver.isChanged(h.issue.entity))
        h.flush()

        // Once flushed, this item has duration 1, the logged-in user as author and "review" as
        // description.
        val added = WF_WorkItemImpl.addWorkItem("review", null, null, 0, null, h.issue.entity).toXd<XdIssueWorkItem>()
        gone.remove()
        // Before the flush, the resolver reports the addition and the removal separately.
        assertEquals(listOf(added.entity), resolver.getAdded(h.issue.entity))
        assertEquals(listOf(gone.entity), resolver.getRemoved(h.issue.entity))
        assertTrue(resolver.isChanged(h.issue.entity))
        h.flush()
        assertEquals(listOf(1, h.user, "review"), listOf(added.duration, added.author, added.description))
        assertEquals(setOf(kept, added), h.issue.workItems.toList().toSet())
        // 2 days 10 hours of wall-clock time is 2 days 8 hours of work
        assertEquals((2 * 8 + 8) * 60L, WF_WorkItemImpl.intervalToWorkingMinutes(0, (2 * 24 + 10) * 3600_000L, h.project.entity))

        CurrentUserProvider.setLoggedInUser(XdUser.new { login = "bob" }.entity)
        // A user with no permissions sees no items.
        assertEquals(emptyList<Any>(), resolver.get(h.issue.entity))
    }

    @Test
    fun `find gives one user's items within the range, edges included`() {
        val h = TestHost(READ_WORK_ITEM)
        val bob = XdUser.new { login = "bob"; fullName = "Bob" }
        val d0 = 10 * day
        // One-minute items one day before d0, at d0, one day after and two days after, plus one by
        // the second user at d0.
        listOf(d0 - day, d0, d0 + day, d0 + 2 * day).forEach { d -> h.issue.addWorkItem(date = d) { duration = 1 } }
        h.issue.addWorkItem(bob, d0) { duration = 1 }
        h.flush()
        // Both ends of the range count, and the second user's item at d0 is left out.
        assertEquals(listOf(d0, d0 + day), XdIssueWorkItem.find(h.user, d0, d0 + day).map { it.date }.sorted().toList())
    }

    @Test
    fun `merging a user moves their items and drops their drafts, deleting hands them to the placeholder`() {
        val h = TestHost(READ_WORK_ITEM)
        val bob = XdUser.new { login = "bob"; fullName = "Bob" }
        val authored = h.issue.addWorkItem(bob) { duration = 10 }
        val created = h.issue.addWorkItem { duration = 20; creator = bob }
        XdWorkItemDraft.new { issue = h.issue; author = bob; creator = bob }
        h.flush()
        val handler = beans<UserMergeHandler>().single()
        // Merging the second user into the first moves authorship and creation of both items and
        // deletes the second user's draft.
        handler.userMerged(bob.entity, h.user.entity)
        h.flush()
        assertEquals(listOf(h.user, h.user, h.user, h.user), listOf(authored.author, authored.creator, created.author, created.creator))
        assertEquals(0, XdWorkItemDraft.all().size())

        // Deleting the first user hands both items to a user with login deleted_user.
        handler.userDeleted(h.user.entity, bob.entity)
        h.flush()
        assertEquals(listOf("deleted_user", "deleted_user"), listOf(authored.author.login, created.creator.login))
    }

    @Test
    fun `a copied issue starts with no spent time`() {
        val h = TestHost(READ_WORK_ITEM)
        h.issue.spentTimeInMinutes = 90
        val copy = h.newIssue(2)
        copy.spentTimeInMinutes = 90
        h.flush()
        // Both issues held 90; the handler leaves the source at 90 and empties the copy.
        beans<IssueCopyHandler>().single().handle(h.issue.entity, copy.entity)
        h.flush()
        assertEquals(90, h.issue.spentTimeInMinutes)
        assertEquals(null, copy.spentTimeInMinutes)
    }

    @Test
    fun `user activity lists a user's items of the last seven days`() {
        val h = TestHost(READ_WORK_ITEM)
        // Start of today in UTC, in milliseconds.
        val today = DateTime().withZoneRetainFields(DateTimeZone.UTC).withTimeAtStartOfDay().millis
        val recent = h.issue.addWorkItem(date = today - 7 * day) { duration = 5 }
        h.issue.addWorkItem(date = today - 8 * day) { duration = 5 }
        val now = h.issue.addWorkItem(date = today) { duration = 5 }
        h.flush()
        BaseApplication.setRequest(null)
        val activity = beans<UserActivityPlugin>().single().get(XodusDatabase.wrap(User::class.java, h.user.entity))
            as TimeTrackingUserActivity
        // The item seven days back is included and the one eight days back is not.
        assertEquals(setOf(recent.entity, now.entity), activity.workItems.map { it.entity }.toSet())
    }

    @Test
    fun `user activity takes start and end, refusing a bad timestamp`() {
        val h = TestHost(READ_WORK_ITEM)
        val item = h.issue.addWorkItem(date = 100 * day) { duration = 5 }
        h.flush()
        val activity = TimeTrackingUserActivity(h.user.entity)
        BaseApplication.setRequest(null)
        // Start and end equal to the item's date include it, so both ends count; moving start one
        // millisecond later drops it.
        BaseApplication.getRequest().setParameter("\$start", (100 * day).toString())
        BaseApplication.getRequest().setParameter("\$end", (100 * day).toString())
        assertEquals(listOf(item.entity), activity.workItems.map { it.entity })
        BaseApplication.getRequest().setParameter("\$start", (100 * day + 1).toString())
        assertEquals(emptyList<Any>(), activity.workItems.toList())
        BaseApplication.getRequest().setParameter("\$end", "yesterday")
        // An end that is not a number is refused, and the message quotes the text back.
        assertEquals("Incorrect timestamp: yesterday", assertThrows<BadRequestException> { activity.workItems }.message)
        BaseApplication.setRequest(null)
    }

    @Test
    fun `the profile's period pattern takes unit-suffixed parts or a bare number`() {
        TestHost()
        val pattern = Regex((beans<UserProfile>().single() as TimeTrackingUserProfile).periodFieldPattern)
        // Units must come in the order w, d, h, m, each optional, or the text may be a bare
        // number; "3h 2d" is out of order.
        assertTrue(listOf("1w 2d 3h 45m", "2d", "90").all { pattern.matches(it) })
        assertFalse(pattern.matches("3h 2d"))
    }

    @Test
    fun `statistics count schedule, projects, types and items`() {
        val h = TestHost(READ_WORK_ITEM)
        val off = XdProject.new { name = "Off"; shortName = "OFF" }
        val archived = XdProject.new { name = "Old"; shortName = "OLD"; archived = true }
        h.flush()
        off.timeTrackingSettings.enabled = false
        val custom = XdWorkItemType.new { name = "Meeting" }
        h.issue.addWorkItem { duration = 5; type = custom }
        h.issue.addWorkItem { duration = 5 }
        h.flush()
        val values = ArrayList<Pair<String, Int>>()
        assertTrue(IntParamsStatisticsAction(values)(Host.store.threadSession))
        // The action fills name and value pairs and returns true; the schedule's 8 hours and 5
        // days come first.
        assertEquals(listOf(8, 5, 1, 1, XdWorkItemType.defaultTypeNames.size, 1, 2, 1, 1), values.map { it.second })
    }

    @Test
    fun `the full-text index gets the items' descriptions and type names`() {
        val h = TestHost(READ_WORK_ITEM)
        val type = XdWorkItemType.new { name = "Meeting" }
        h.issue.addWorkItem { duration = 5; description = "planning"; this.type = type }
        h.flush()
        // The text holds the item's description followed by its type name.
        assertEquals("planning a the.Meeting a the.", beans<WorkItemsTextProvider>().single().getWorkItemsText(h.issue.entity))
    }
}
