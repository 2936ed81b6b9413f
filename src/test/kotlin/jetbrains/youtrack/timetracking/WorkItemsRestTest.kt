/*
 * Drives the two REST layers for issue work items as plain method calls. The newer layer is
 * reached through TimeTrackingResourcePlugin, whose time tracker for an issue exposes a
 * "workItems" sequence and a per-user "draftWorkItem". The older layer is IssueWorkItemResource,
 * with issues and items looked up through ParameterTransformer. Each test runs as the TestHost
 * user, granted the full set or a narrower one, and swaps the logged-in user through
 * CurrentUserProvider to check refusals. Validation errors come from the flush, while permission
 * and request errors are thrown by the calls themselves.
 */
package jetbrains.youtrack.timetracking

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import host.Host
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.runtime.ParameterTransformer
import jetbrains.youtrack.core.security.Permission.*
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResource
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.filters.GapRequest
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.gaprest.DraftWorkItem
import jetbrains.youtrack.timetracking.gaprest.IssueTimeTracker
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.gaprest.TimeTrackingResourcePlugin
import jetbrains.youtrack.timetracking.gaprest.WorkItemType
import jetbrains.youtrack.timetracking.oldrest.IssueWorkItemResource
import jetbrains.youtrack.timetracking.oldrest.pojo.WorkItem
import jetbrains.youtrack.timetracking.oldrest.pojo.WorkItemAuthor
import jetbrains.youtrack.timetracking.oldrest.pojo.WorkItemType as WorkTypePojo
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemDraft
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class WorkItemsRestTest {
    private val day = 1_700_006_400_000L // 2023-11-15T00:00Z
    /**
     * CREATE_NOT_OWN_WORK_ITEM is left out, so naming another user as author is refused until it
     * is granted.
     */
    private val full = arrayOf(READ_ISSUE, UPDATE_ISSUE, READ_WORK_ITEM, UPDATE_WORK_ITEM)

    /**
     * Wraps the issue entity as an Issue and asks a new plug-in instance for its time tracker,
     * built again on every helper call rather than kept.
     */
    private fun tracker(issue: XdIssue) =
        TimeTrackingResourcePlugin().invoke(XodusDatabase.wrap(Issue::class, issue.entity))

    @Suppress("UNCHECKED_CAST")
    private fun items(issue: XdIssue) = tracker(issue).getSubResource("workItems")
        as XodusChildEntitySequenceResource<IssueTimeTracker, IssueWorkItem>

    private fun draft(issue: XdIssue) = tracker(issue).getSubResource("draftWorkItem") as ChildEntityResource

    /**
     * The draft id travels as a parameter of the current GapRequest; the finally clears it even
     * when the block throws, as the refused creations below do.
     */
    private fun <T> withDraftId(id: String, block: () -> T): T {
        GapRequest.current.set(GapRequest(mapOf("draftId" to id)))
        try { return block() } finally { GapRequest.current.set(null) }
    }

    /**
     * A REST user reference that carries nothing but the user's id string.
     */
    private fun userRef(user: XdUser) = User().apply { setId(user.entity.toIdString()) }

    /** A refused old REST call; the session is reverted as the host's transaction would be. */
    private inline fun <reified E : Throwable> refused(noinline block: () -> Unit) {
        assertThrows<E>(block)
        Host.store.threadSession.revert()
    }

    /**
     * Resolves the key of the TestHost issue, project DEMO number 1, into its entity, the form in
     * which the old REST methods take it.
     */
    private fun issueEntity() = ParameterTransformer.transform("issueById", "DEMO-1") as Entity

    @Test
    fun `new REST lists, creates and turns the user's draft into an item`() {
        val h = TestHost(*full)
        val type = h.project.timeTrackingSettings.workItemTypes.first()
        // The date is 15 hours past day and the text holds markup characters, to see how both are
        // stored.
        val created = items(h.issue).create(IssueWorkItem().apply {
            date = day + 15 * 3600_000; duration = 90; text = "a <b>"; usesMarkdown = true
            this.type = XodusDatabase.wrap(WorkItemType::class, type.entity)
        })
        h.flush()
        val item = created.xdEntity
        // The date is stored cut back to day, losing the 15 hours, and the description keeps the
        // raw text with its markup characters.
        assertEquals(listOf(day, 90, "a <b>", true, type), listOf(item.date, item.duration, item.description, item.usesMarkdown, item.type))
        // Neither author nor creator was sent, so both are the logged-in user.
        assertEquals(listOf(h.user, h.user), listOf(item.author, item.creator))
        assertTrue(item.created > 0)
        assertEquals(listOf(created), items(h.issue).get())
        // The preview escapes the angle brackets that the stored description keeps.
        assertEquals("a &lt;b&gt;", created.textPreview)
        val testing = h.project.timeTrackingSettings.workItemTypes.toList().last()
        // Only text and type are sent; the duration stays at 90.
        items(h.issue).update(created.getId()!!, IssueWorkItem().apply { text = "b"; this.type = XodusDatabase.wrap(WorkItemType::class, testing.entity) })
        h.flush()
        assertEquals(listOf("b", testing, 90), listOf(item.description, item.type, item.duration))

        // A second update rewrites the same draft instead of adding one.
        draft(h.issue).update(DraftWorkItem().apply { text = "draft" })
        h.flush()
        draft(h.issue).update(DraftWorkItem().apply { text = "draft 2" })
        h.flush()
        assertEquals("draft 2", (draft(h.issue).get() as DraftWorkItem).text)
        draft(h.issue).delete()
        // After delete, the next update makes a new draft, and only one exists afterwards.
        draft(h.issue).update(DraftWorkItem().apply { text = "draft 3" })
        h.flush()
        assertEquals(1, XdWorkItemDraft.all().toList().size)
        val draftId = tracker(h.issue).get().draftWorkItem!!.getId()!!
        // Creating with this draft's id takes the text from the draft and the duration from the
        // request; no date is sent.
        val reported = withDraftId(draftId) { items(h.issue).create(IssueWorkItem().apply { duration = 30 }) }
        h.flush()
        assertEquals(listOf("draft 3", 30, h.user), listOf(reported.text, reported.duration, reported.xdEntity.creator))
        // The date it receives is a whole multiple of 86,400,000 ms, a day boundary.
        assertEquals(0L, reported.date!! % 86_400_000)
        // Two items: the one made first and the one made from the draft, which is then gone.
        assertEquals(2, h.issue.workItems.toList().size)
        assertNull(tracker(h.issue).get().draftWorkItem)
        assertTrue(XdWorkItemDraft.all().toList().isEmpty())
    }

    @Test
    fun `old REST lists, creates, reads, changes and deletes items`() {
        val h = TestHost(*full)
        val old = IssueWorkItemResource()
        val issue = issueEntity()
        // The type is named rather than given by id, and the date is an hour past day.
        val response = old.newWorkItem(issue, WorkItem().apply {
            date = day + 3600_000; duration = 45; description = "old"; worktype = WorkTypePojo().apply { name = "Testing" }
        })
        h.flush()
        assertEquals(201, response.status)
        val item = h.issue.workItems.first()
        // A 201 answer whose Location is built from the issue key and the new item's id.
        assertEquals("/rest/issue/DEMO-1/timetracking/workitem/${item.entity.toIdString()}", response.location.toString())
        // As in the new layer, the date is cut back to day.
        assertEquals(listOf(day, 45, "old", "Testing", h.user, h.user), listOf(item.date, item.duration, item.description, item.type?.name, item.author, item.creator))
        assertEquals(listOf("old"), old.get(issue).map { it.description })
        val byId = ParameterTransformer.transform("workItemById", item.entity.toIdString()) as XdIssueWorkItem
        assertEquals("alice", old.getWorkItem(issue, byId).author?.login)

        val dev = XdWorkItemType.all().toList().first { it.name == "Development" }
        // Only duration and a type id are sent; the date and description stay as they were.
        old.updateWorkItem(issue, byId, WorkItem().apply { duration = 60; worktype = WorkTypePojo().apply { id = dev.entity.toIdString() } })
        h.flush()
        assertEquals(listOf(day, 60, "old", dev), listOf(item.date, item.duration, item.description, item.type))
        // Delete answers 200, and the item is gone after the flush.
        assertEquals(200, old.deleteWorkItem(issue, byId).status)
        h.flush()
        assertTrue(h.issue.workItems.toList().isEmpty())
    }

    @Test
    fun `new REST refuses an empty duration, wrong drafts, unreadable and locked issues, others' authorship and creators`() {
        val h = TestHost(*full)
        val bob = XdUser.new { login = "bob" }
        full.forEach { Permissions.grant(bob, it) }
        val other = h.newIssue(2)
        h.flush()
        val items = items(h.issue)
        // An item with no duration passes the call but is refused at flush, and nothing is kept.
        items.create(IssueWorkItem())
        assertEquals("Work duration cannot be empty", assertThrows<ConstraintsValidationException> { h.flush() }.message)
        assertTrue(h.issue.workItems.toList().isEmpty())
        draft(other).update(DraftWorkItem().apply { text = "elsewhere" })
        h.flush()
        val otherDraft = tracker(other).get().draftWorkItem!!.getId()!!
        // No draft exists on this issue, so neither id names one of its drafts, and both are
        // refused.
        for (id in listOf("0-0", otherDraft)) {
            assertThrows<BadRequestException> { withDraftId(id) { items.create(IssueWorkItem().apply { duration = 5 }) } }
        }
        // The full set lacks CREATE_NOT_OWN_WORK_ITEM, so naming the second user as author is
        // refused; a creator sent in the request is ignored and the logged-in user is kept.
        assertThrows<ForbiddenException> { items.create(IssueWorkItem().apply { duration = 5; author = userRef(bob) }) }
        val mine = items.create(IssueWorkItem().apply { duration = 5; creator = userRef(bob) })
        h.flush()
        assertEquals(h.user, mine.xdEntity.creator)

        CurrentUserProvider.setLoggedInUser(bob.entity)
        // The second user holds the full set yet cannot change an item the first user authored.
        assertThrows<ForbiddenException> { items.update(mine.getId()!!, IssueWorkItem().apply { duration = 7 }) }
        Permissions.grant(bob, CREATE_NOT_OWN_WORK_ITEM)
        // With the grant, the second user may author for the first; the creator stays whoever made
        // the call.
        val forAlice = items.create(IssueWorkItem().apply { duration = 5; author = userRef(h.user) })
        h.flush()
        assertEquals(listOf(h.user, bob), listOf(forAlice.xdEntity.author, forAlice.xdEntity.creator))

        val carol = XdUser.new { login = "carol" }
        Permissions.grant(carol, READ_ISSUE)
        h.flush()
        CurrentUserProvider.setLoggedInUser(carol.entity)
        // Reading the issue alone does not allow creating items.
        assertThrows<ForbiddenException> { items.create(IssueWorkItem().apply { duration = 5 }) }
        CurrentUserProvider.setLoggedInUser(XdUser.new { login = "dan" }.entity)
        // A user with no permissions gets NotFound rather than Forbidden when listing.
        assertThrows<NotFoundException> { items.get() }

        CurrentUserProvider.setLoggedInUser(h.user.entity)
        h.project.timeTrackingSettings.enabled = false
        h.flush()
        // With tracking off, the list is empty and creation is forbidden, even for the user
        // holding the full set.
        assertTrue(items.get().isEmpty())
        assertThrows<ForbiddenException> { items.create(IssueWorkItem().apply { duration = 5 }) }
    }

    @Test
    fun `old REST refuses without tracking, permission, date, duration, own authorship or an attached type`() {
        // UPDATE_ISSUE is left out of this set.
        val h = TestHost(READ_ISSUE, READ_WORK_ITEM, UPDATE_WORK_ITEM)
        val old = IssueWorkItemResource()
        val issue = issueEntity()
        val bob = XdUser.new { login = "bob" }
        val unattached = XdWorkItemType.new { name = "Unattached" }
        h.flush()
        // A missing date is refused by the call itself, while the next call's missing duration
        // passes the call and fails at the flush run inside refused.
        refused<BadRequestException> { old.newWorkItem(issue, WorkItem().apply { duration = 5; description = "" }) }
        refused<ConstraintsValidationException> { old.newWorkItem(issue, WorkItem().apply { date = day; description = "" }) }
        refused<ForbiddenException> {
            old.newWorkItem(issue, WorkItem().apply { date = day; duration = 5; description = ""; author = WorkItemAuthor(bob) })
        }
        // A type that exists but is not attached to the project, and a name no type has, are both
        // refused.
        for (type in listOf(WorkTypePojo(unattached), WorkTypePojo().apply { name = "None such" })) {
            refused<BadRequestException> { old.newWorkItem(issue, WorkItem().apply { date = day; duration = 5; description = ""; worktype = type }) }
        }
        Permissions.grant(h.user, CREATE_NOT_OWN_WORK_ITEM)
        // With the grant another author is accepted; no description was sent, so it stays null.
        old.newWorkItem(issue, WorkItem().apply { date = day; duration = 5; author = WorkItemAuthor(bob) })
        h.flush()
        val bobs = h.issue.workItems.first()
        assertEquals(listOf(bob, null), listOf(bobs.author, bobs.description))
        val bobsId = bobs.entity.toIdString()
        // The lookup itself throws NotFound when the id matches no item.
        refused<NotFoundException> { ParameterTransformer.transform("workItemById", "0-0") }

        val byId = ParameterTransformer.transform("workItemById", bobsId) as XdIssueWorkItem
        // The third user holds only READ_WORK_ITEM and UPDATE_WORK_ITEM and is not the item's
        // author.
        CurrentUserProvider.setLoggedInUser(XdUser.new { login = "carol" }.also { Permissions.grant(it, READ_WORK_ITEM); Permissions.grant(it, UPDATE_WORK_ITEM) }.entity)
        h.flush()
        refused<ForbiddenException> { old.updateWorkItem(issue, byId, WorkItem().apply { duration = 9 }) }
        refused<ForbiddenException> { old.deleteWorkItem(issue, byId) }
        val other = h.newIssue(2)
        h.flush()
        // The item belongs to the first issue, so asking for it under another issue is a bad
        // request.
        refused<BadRequestException> { old.getWorkItem(other.entity, byId) }
        CurrentUserProvider.setLoggedInUser(bob.entity)
        // The item's author has no permissions granted, so even listing is refused.
        refused<ForbiddenException> { old.get(issue) }

        CurrentUserProvider.setLoggedInUser(h.user.entity)
        h.project.timeTrackingSettings.enabled = false
        h.flush()
        // With tracking off, the old layer answers a bad request rather than an empty list.
        refused<BadRequestException> { old.get(issue) }
    }
}
