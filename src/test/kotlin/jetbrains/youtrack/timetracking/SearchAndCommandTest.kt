/*
 * Drives time tracking search and the work command the way the host's query and command parser
 * does. Words are looked up in the parser's named prefix trees to get field and value objects,
 * which are then used to filter, sort and range issues or to build a command executor. The
 * fixtures set estimates by parsing text with the host's work time settings and create work items
 * for the host user on chosen days, flushing before any query runs. The tests also check that work
 * items are left out of work searches in a project where the user lacks READ_WORK_ITEM or where
 * tracking is off, and that the work command needs both tracking and UPDATE_WORK_ITEM.
 */
package jetbrains.youtrack.timetracking

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.IUserFieldValue
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.periodField.parser.PeriodFieldValue
import jetbrains.youtrack.timetracking.periodField.parser.PeriodPrefixIterator
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemDraft
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Period
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Search and the "work" command, as the host's parser reads keywords and calls fields and values. */
class SearchAndCommandTest {
    /**
     * An empty parser context; none of these calls is given anything through it.
     */
    private val ctx = object : IContext {}
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L
    /**
     * Start of the current UTC day in epoch milliseconds; work dates and date ranges are built
     * from it.
     */
    private val today = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay().millis

    /** The values of a keyword in one of the parser's trees, as the parser reads a word of a query. */
    private fun values(tree: String, word: String): List<Any?> =
        prefixTrees.getTree(tree)!!.prefixIterator().let { if (it.move(CharSequenceIterable(word))) it.getValues(null).toList() else listOf() }

    /**
     * Looks up the alias's last word, so "work author" is found through "author", then takes the
     * node whose full alias matches exactly.
     */
    private fun field(alias: String): IField =
        values("CATEGORY", alias.split(" ").last()).map { it as BaseFieldNode }.first { it.alias.alias == alias }.field

    /**
     * Each of these helpers expects exactly one value for its word and fails otherwise.
     */
    private fun period(text: String) = values("PERIODS", text).single() as PeriodFieldValue
    private fun type(word: String) = values("WORK_ITEM_TYPES", word).single() as IFieldValue<*>
    /**
     * The period ends at to - 1, so date(today, today + day) covers exactly today's milliseconds.
     */
    private fun date(from: Long, to: Long) = BaseFieldValue(DatePeriod(from, to - 1), "date", "date", 0)
    /**
     * A user value that is also marked as IUserFieldValue, which is the form the work author field
     * is given.
     */
    private fun author(user: XdUser) = object : BaseFieldValue<XdUser?>(user, user.login, "user", 0), IUserFieldValue {}
    /**
     * A null result fails on the non-null assertion; otherwise the issues are reduced to their set
     * of summaries.
     */
    private fun Iterable<Entity>?.summaries() = this!!.map { XdIssue.wrap(it).summary }.toSet()

    /**
     * A command list holding only the given values and comment, as the parser passes it along with
     * the work command.
     */
    private fun command(vararg values: IFieldValue<*>, comment: String? = null) = object : ICommandList {
        override val values = values.toList()
        override val comment = comment
    }

    /**
     * Creates a work item by the host's user on the given day; a named type is the first type with
     * exactly that name, and no name means no type.
     */
    private fun TestHost.work(issue: XdIssue, minutes: Int, date: Long = today, type: String? = null) =
        XdIssueWorkItem.new(issue, user, date) { duration = minutes; this.type = type?.let { n -> XdWorkItemType.query(XdWorkItemType::name eq n).first() } }

    /**
     * The estimate text is parsed with the host's work time settings, and null clears Estimation.
     */
    private fun TestHost.estimate(issue: XdIssue, text: String?) =
        periodFieldType.setValue(issue.entity, periodFieldType.getPrototype("Estimation"), text?.let { workTimeSettings.parse(it) })

    @Test
    fun `a query finds issues by a period field and by their work items`() {
        // Issue 1 gets a 2h estimate and 60 minutes of Development three days ago; Issue 2 gets a
        // 1d estimate and 30 untyped minutes today.
        val h = TestHost(Permission.READ_WORK_ITEM)
        val other = h.newIssue(2)
        h.estimate(h.issue, "2h")
        h.estimate(other, "1d")
        h.work(h.issue, 60, today - 3 * day, "Development")
        h.work(other, 30)
        h.flush()
        val me = h.user.entity

        val parsed = period("1w 2d 3h 45m")
        // The period keeps its parts as typed (1 week, 2 days, 3 hours, 45 minutes) rather than
        // folding them into minutes.
        assertEquals(Period(0, 0, 1, 2, 3, 45, 0, 0), parsed.fieldValue)
        // The descendant values of the prefix 2h are the completions the parser offers: 2h itself
        // and 2h 45m.
        assertEquals(listOf(Period.hours(2), Period.hours(2).withMinutes(45)),
            (prefixTrees.getTree("PERIODS")!!.prefixIterator() as PeriodPrefixIterator)
                .apply { move(CharSequenceIterable("2h")) }.getDescendantValues(null).map { it.fieldValue })

        val estimation = field("Estimation")
        assertTrue(estimation.acceptsFieldValue(ctx, IContext.Activity.SEARCH, null, period("2h")))
        assertEquals(setOf("Issue 1"), estimation.filter(period("2h"), ctx, me).summaries())
        // Search compares minutes, so 120m finds the same issue as 2h.
        assertEquals(setOf("Issue 1"), estimation.filter(period("120m"), ctx, me).summaries())
        // With false, the larger estimate comes first: Issue 2 (1d, 480 minutes) before Issue 1
        // (120 minutes).
        assertEquals(listOf("Issue 2", "Issue 1"), estimation.sort(listOf(h.issue.entity, other.entity), false).map { XdIssue.wrap(it).summary })

        assertEquals(setOf("Issue 1", "Issue 2"), field("work author").filter(author(h.user), ctx, me).summaries())
        // Type lookup ignores case, so "development" finds Development.
        assertEquals(setOf("Issue 1"), field("work type").filter(type("development"), ctx, me).summaries())
        // Only today's item, on Issue 2, falls in the range; Issue 1's work is three days old.
        assertEquals(setOf("Issue 2"), field("work date").filter(date(today, today + day), ctx, me).summaries())
        assertEquals(setOf("Issue 1", "Issue 2"), field("work").filterHasField(ctx, me).summaries())
        assertTrue(field("work").matchesHasField(other.entity, ctx, me))
    }

    @Test
    fun `the work command adds a work item for the logged-in user`() {
        val h = TestHost(Permission.UPDATE_WORK_ITEM)
        val yesterday = today - day
        // The command's value is the duration, while the type, date range and comment come from
        // the command list.
        val executor = period("2h 30m").create(command(type("development"), date(yesterday, today), comment = "fixed it"),
            PredefinedCommandType.WORK, null, ctx)!!
        assertTrue(executor.presentation.startsWith("Add 2h 30m of Development on "), executor.presentation)
        assertTrue(executor.presentation.endsWith(" with description fixed it"), executor.presentation)
        // The debug form joins type, date, duration and comment with colons.
        assertTrue(executor.debugDescription.matches(Regex("Development:.+:2h 30m:fixed it")), executor.debugDescription)

        executor.execute(h.issue.entity)
        h.flush()
        val item = h.issue.workItems.toList().single()
        // The stored item has 150 minutes, the Development type, the start of the date range
        // (yesterday), the comment as description and the logged-in host user as author.
        assertEquals(listOf(150, "Development", yesterday, "fixed it", h.user),
            listOf(item.duration, item.type?.name, item.date, item.description, item.author))
    }

    @Test
    fun `search takes the empty value, ranges and only the work items the user may see`() {
        val h = TestHost()
        // READ_WORK_ITEM is granted for h.project only.
        Permissions.grant(h.user, Permission.READ_WORK_ITEM, h.project)
        val hidden = XdProject.new { name = "Hidden"; shortName = "HID" }
        val off = XdProject.new { name = "Off"; shortName = "OFF" }
        val two = h.newIssue(2)
        val three = h.newIssue(3, hidden)
        val four = h.newIssue(4, off)
        h.flush()
        // Hidden has tracking turned on but no permission for the user, while Off gets the
        // permission but never has tracking turned on; work on Issues 3 and 4 therefore has to
        // stay out of work searches.
        hidden.timeTrackingSettings.enabled = true
        Permissions.grant(h.user, Permission.READ_WORK_ITEM, off)
        h.estimate(h.issue, "2h")
        h.estimate(two, "1d")
        listOf(h.issue, three, four).forEach { h.work(it, 60, today - 3 * day) }
        XdWorkItemDraft.new { issue = two; description = "draft" } // a draft alone is no work
        h.flush()
        val me = h.user.entity
        val estimation = field("Estimation")
        val all = XdIssue.all().entityIterable

        // The empty value finds Issues 3 and 4, which have no estimation; the estimation search
        // still reaches issues whose projects hide their work items.
        val empty = BaseFieldValue<Any?>(null, "No estimation", "empty", 0)
        assertTrue(estimation.acceptsFieldValue(ctx, IContext.Activity.SEARCH, null, empty))
        assertEquals(setOf("Issue 3", "Issue 4"), estimation.filter(empty, ctx, me).summaries())
        // The range 1h to 3h holds Issue 1 (120 minutes), and from 3h upward holds only Issue 2
        // (480 minutes); OpenRangeFieldValue leaves one end open.
        assertEquals(setOf("Issue 1"), estimation.getIssueRange(period("1h"), period("3h"), ctx, me).summaries())
        assertEquals(setOf("Issue 1"), estimation.getIssueRange(OpenRangeFieldValue(), period("3h"), ctx, me).summaries())
        assertEquals(setOf("Issue 2"), estimation.getIssueRange(period("3h"), OpenRangeFieldValue(), ctx, me).summaries())
        assertTrue(estimation.matchesIssueRange(two.entity, period("3h"), OpenRangeFieldValue(), ctx, me)!!)

        val workDate = field("work date")
        // From four days ago only Issue 1 remains, because the items on Issues 3 and 4 are in
        // projects where work is not searchable for this user. From yesterday nothing matches,
        // since every item is three days old.
        assertEquals(setOf("Issue 1"), workDate.getIssueRange(date(today - 4 * day, today), OpenRangeFieldValue(), ctx, me).summaries())
        assertEquals(setOf<String>(), workDate.getIssueRange(date(today - day, today), OpenRangeFieldValue(), ctx, me).summaries())
        // The author value is refused when the only context project is Off, while the type value
        // "no" is accepted when Off is given together with h.project.
        assertFalse(field("work author").acceptsFieldValue(ctx, IContext.Activity.SEARCH, listOf(off.entity), author(h.user)))
        assertTrue(field("work type").acceptsFieldValue(ctx, IContext.Activity.SEARCH, listOf(off.entity, h.project.entity), type("no")))
        assertEquals(setOf("Issue 1"), field("work author").filter(author(h.user), ctx, me).summaries())
        assertFalse(field("work author").matchesIssue(three.entity, author(h.user), ctx, me)!!)
        // "no" finds issues whose work item has no type.
        assertEquals(setOf("Issue 1"), field("work type").filter(type("no"), ctx, me).summaries())
        // Issue 2 has only a draft, which does not count as work, and Issue 4's work is in a
        // project without tracking.
        assertEquals(setOf("Issue 1"), field("work").filterHasField(ctx, me).summaries())
        assertFalse(field("work").matchesHasField(four.entity, ctx, me))

        // The types tree follows type changes: a new type is found by a later word of its name, a
        // rename drops the old words and adds the new ones, and a delete removes the type.
        val design = XdWorkItemType.new { name = "Design review" }
        h.flush()
        assertEquals(listOf("Design review"), values("WORK_ITEM_TYPES", "review").map { (it as IFieldValue<*>).presentation })
        design.name = "Code review"
        h.flush()
        assertEquals(listOf<Any?>(), values("WORK_ITEM_TYPES", "design"))
        assertEquals(1, values("WORK_ITEM_TYPES", "code").size)
        design.delete()
        h.flush()
        assertEquals(listOf<Any?>(), values("WORK_ITEM_TYPES", "review"))
    }

    @Test
    fun `the work command is refused when tracking is off or the permission lacks`() {
        val off = TestHost(Permission.UPDATE_WORK_ITEM, trackingEnabled = false)
        // The executor is built once and run on two hosts: with tracking off it throws
        // IllegalStateException, and without UPDATE_WORK_ITEM it throws ForbiddenException and
        // adds no item.
        val work = period("1h").create(command(), PredefinedCommandType.WORK, null, ctx)!!
        assertThrows(IllegalStateException::class.java) { work.execute(off.issue.entity) }

        val denied = TestHost(Permission.READ_WORK_ITEM)
        assertThrows(ForbiddenException::class.java) { work.execute(denied.issue.entity) }
        assertEquals(0, denied.issue.workItems.toList().size)
        // With no command type, create returns null rather than an executor.
        assertNull(period("1h").create(command(), null, null, ctx))
    }
}
