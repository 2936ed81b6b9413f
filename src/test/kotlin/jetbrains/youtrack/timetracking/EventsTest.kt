/*
 * Tests the events kept for work items. Adding, editing and deleting an item yields events whose
 * category builds activity items, adapters, old REST changes and proxy events, and deletion leaves
 * a removal record. Each test builds a TestHost with the given permissions and flushes after each
 * change before reading events. The event source is checked for its created-time bound and its
 * category filter. The last test checks what a missing read permission and a draft issue hide.
 */
package jetbrains.youtrack.timetracking

import host.Host
import jetbrains.charisma.eventSource.eventProvider
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.core.security.Permission.READ_ISSUE
import jetbrains.youtrack.core.security.Permission.READ_WORK_ITEM
import jetbrains.youtrack.event.gaprest.impl.ActivityItemImpl
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.event.security.EntityProxyEvent
import jetbrains.youtrack.timetracking.event.RemovedWorkItemEventHandlerImpl.WorkItemRemovedDTO
import jetbrains.youtrack.timetracking.event.WorkItemAddEventSource
import jetbrains.youtrack.timetracking.event.WorkItemEventAdapter
import jetbrains.youtrack.timetracking.gaprest.IssueWorkItem
import jetbrains.youtrack.timetracking.gaprest.WorkItemType
import jetbrains.youtrack.timetracking.oldrest.WorkItemEventMarshaller
import jetbrains.youtrack.timetracking.oldrest.WorkItemsChange
import jetbrains.youtrack.timetracking.periodField.PeriodValue
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EventsTest {
    private val day = 1_700_006_400_000L // 2023-11-15T00:00Z
    /**
     * Removal records gathered by the event producer bean; one is expected after each test's
     * single deletion.
     */
    private val removalRecords get() = Host.context.getBean(EventProducerImpl::class.java).removedEvents

    @Test
    fun `adding, editing and removing a work item give the issue's events, activity, notification and old REST change`() {
        val h = TestHost(READ_WORK_ITEM)
        // The project's first two work item types; the type switches from the first to the second
        // between the added and edited states.
        val (bug, feature) = h.project.timeTrackingSettings.workItemTypes.toList()
        val item = XdIssueWorkItem.new { issue = h.issue; date = day; duration = 30; description = "d"; type = bug }
        h.flush()
        // After the first flush only the add event exists. Its timestamp is the item's created
        // time, and updated stays null until an edit.
        val added = eventProvider.getEventsDirect(h.issue.entity).single()
        assertEquals(EventTypeImpl.ADD.get(), added.type)
        assertEquals(added.timestamp, item.created)
        assertNull(item.updated)
        val category = eventProvider.getCategory(added)!!
        // The activity's added value is a list of API wrappers around the item.
        assertEquals(listOf(item.entity), (category.createActivity(added) as ActivityItemImpl).getAdded().let { it as List<*> }
            .map { (it as IssueWorkItem).entity })
        // The adapter's text puts the day and the duration (30 minutes as 30m) before the
        // description.
        assertEquals("Work item(15 Nov 2023, 30m): d", (category.createAdapter(added) as WorkItemEventAdapter).presentation)
        val marshaller = Host.context.getBean(WorkItemEventMarshaller::class.java)
        assertSame(category, marshaller.eventCategory)
        val change = marshaller.marshall(added) as WorkItemsChange
        // The old REST change lists the added id, and its removed list is empty rather than null.
        assertEquals(listOf(item.entity.toIdString()) to emptyList<Any>(), change.added!!.map { it.id } to change.removed)
        // A remove event is simulated by delegating everything to the add event except its type.
        // The marshaller then moves the id to removed and leaves added empty.
        val removal = object : Event by added { override val type: Entity? = EventTypeImpl.REMOVE.get() }
        val removedChange = marshaller.marshall(removal) as WorkItemsChange
        assertEquals(emptyList<Any>() to listOf(item.entity.toIdString()), removedChange.added to removedChange.removed!!.map { it.id })
        // Visible because the host user holds READ_WORK_ITEM.
        assertTrue((category.createProxyEvent(added) as EntityProxyEvent<*>).isTargetVisible())

        item.date = day + 86_400_000L; item.duration = 45; item.description = "e"; item.type = feature; item.usesMarkdown = true
        h.flush()
        // Field-change events are the ones with a member name; the add event has none.
        val changes = eventProvider.getEventsDirect(h.issue.entity).filter { it.memberName != null }
        val activity = changes.associate { e ->
            val c = eventProvider.getCategory(e)!!
            val a = c.createActivity(e) as ActivityItemImpl
            // Each category name maps to old and new values. Durations unwrap from PeriodValue to
            // minutes, and a type's link list unwraps to the type's name.
            c.name to listOf(a.getRemoved(), a.getAdded()).map { v ->
                when (v) {
                    is PeriodValue -> v.minutes
                    is List<*> -> (c.wrapLink(v.single() as Entity) as WorkItemType).name
                    else -> v
                }
            }
        }
        // The date moves by one day of 86 400 000 ms. Markdown had no value before, so its old
        // value is null.
        assertEquals(mapOf("WORK_ITEM_DATE" to listOf(day, day + 86_400_000L), "WORK_ITEM_DURATION" to listOf(30, 45),
            "WORK_ITEM_DESCRIPTION" to listOf("d", "e"), "WORK_ITEM_TYPE" to listOf(bug.name, feature.name),
            "WORK_ITEM_USES_MARKDOWN" to listOf(null, true)), activity)
        // The item's updated time is the first change event's timestamp.
        assertEquals(changes.first().timestamp, item.updated)

        // Read before the delete because the removal record must carry this created time.
        val created = item.created
        item.delete()
        h.flush()
        // The record holds the issue, the item, the created time, its own timestamp, and the host
        // user's id in both user positions.
        val record = removalRecords.single() as WorkItemRemovedDTO
        assertEquals(WorkItemRemovedDTO(h.issue.entityId, item.entityId, created, record.timestamp, h.user.entityId,
            h.user.entityId), record)
        // Removal records share the category of the add event.
        assertSame(category, record.category)
    }

    @Test
    fun `the event source gives one added-event per work item, within a created range and for its category only`() {
        val h = TestHost(READ_WORK_ITEM)
        val early = XdIssueWorkItem.new { issue = h.issue; duration = 10 }
        val late = XdIssueWorkItem.new { issue = h.issue; duration = 20 }
        h.flush()
        // Created times are overwritten after the first flush so that they sit at known values on
        // either side of the bound 2000.
        early.created = 1000L
        late.created = 3000L
        h.flush()
        val source = Host.context.getBean(WorkItemAddEventSource::class.java)
        val all = source.getDirectEvents(EventSelector(h.issue.entity))
        assertEquals(setOf(early.entity, late.entity), all.map { it.target }.toSet())
        assertTrue(all.all { it.type == EventTypeImpl.ADD.get() })
        // The third selector argument is a lower bound on created, so 2000 keeps only the item
        // created at 3000.
        assertEquals(listOf(late.entity), source.getDirectEvents(EventSelector(h.issue.entity, null, 2000L)).map { it.target })
        val other = Host.context.getBean("workItemDurationCategory") as EventCategory
        // The duration category holds field changes, so asking for it alone yields no add events.
        assertEquals(emptyList<Any>(), source.getDirectEvents(EventSelector(h.issue.entity, listOf(other))).toList())
    }

    @Test
    fun `items a user may not read are hidden, and items of a draft issue give no events`() {
        // READ_ISSUE without READ_WORK_ITEM: the issue is readable but its items are not.
        val h = TestHost(READ_ISSUE)
        val item = XdIssueWorkItem.new { issue = h.issue; duration = 30 }
        // A second issue marked as draft; its item must give no events at all.
        val draftItem = XdIssueWorkItem.new { issue = h.newIssue(2).apply { isDraft = true }; duration = 10 }
        h.flush()
        assertEquals(emptyList<Any>(), eventProvider.getEventsDirect(draftItem.entity))
        val added = eventProvider.getEventsDirect(item.entity).single()
        // Visibility is captured before the delete, while the add event's target still exists.
        val visible = (eventProvider.getCategory(added)!!.createProxyEvent(added) as EntityProxyEvent<*>).isTargetVisible()
        item.delete()
        h.flush()
        val record = removalRecords.single()
        // Neither the proxy event nor the removal record is visible without READ_WORK_ITEM.
        assertFalse(visible || record.isAccessible(h.user, h.project))

        Permissions.grant(h.user, READ_WORK_ITEM)
        // The record checks permissions each time it is asked, so a later grant makes it
        // accessible.
        assertTrue(record.isAccessible(h.user, h.project))
    }
}
