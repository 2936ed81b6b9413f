/*
 * Tests the issue's time tracking tab through its registered template factory. The checks cover
 * the label with spent time and item count, the rendered item list, and the add, edit and delete
 * handlers. Rendering yields the component and its HTML with the JavaScript block appended. A
 * handler call sets request parameters, fires one event on that component and returns the command
 * responses it queued. Component ids are paths under the tab: the add form sits under ewi, and
 * each row under wic_ plus the item id.
 */
package jetbrains.youtrack.timetracking

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission.*
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemDraft
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.workItems
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import webr.framework.controller.BaseApplication
import webr.framework.textBuilder.TBuilderContext

class IssueTabTest {
    private val day = 1_700_006_400_000L // 2023-11-15T00:00Z
    /**
     * Read and update rights on both issues and work items, so the add form and the edit and
     * delete links are rendered.
     */
    private val full = arrayOf(READ_ISSUE, UPDATE_ISSUE, READ_WORK_ITEM, UPDATE_WORK_ITEM)
    /**
     * Prefix of the add form's component ids and of its events.
     */
    private val ewi = "TimeTrackingIssueTab.ewi"
    private val tabBean get() = ServiceLocator.getBean("timeTrackingIssueTab") as TimeTrackingIssueTab

    /** The tab's label as its text reads, without tags and indents. */
    private fun label(h: TestHost) = tabBean.getName(h.issue.entity).replace(Regex("<[^>]*>|\\s*\n\\s*"), "")

    /** The host creates the tab through its registered factory and renders it for the issue. */
    private fun render(h: TestHost): Pair<TemplateComponent, String> {
        val factory = ServiceLocator.getBean("TimeTrackingIssueTab") as ITemplateFactory
        val tab = factory.create(null, "TimeTrackingIssueTab", mutableMapOf<String, Any?>("issue" to h.issue.entity))
        val b = TBuilderContext()
        TemplateComponent.buildTemplateComponent(tab, b)
        // The builder keeps the JavaScript block apart, so it is appended to allow checks such as
        // the focus script.
        return tab to b.toString() + b.getContentBlock("__JAVASCRIPT_CONTENT__")
    }

    /** A request: its values set, the handlers of the event called; gives the responses it queued. */
    private fun call(tab: TemplateComponent, event: String, vararg values: Pair<String, String>): String {
        // Cleared so the returned text holds only this event's responses.
        tab.commandResponses.clear()
        BaseApplication.setRequest(null)
        values.forEach { (k, v) -> BaseApplication.getRequest().setParameter(k, v) }
        // handleEvent must find a handler, and the event name serves as the failure message.
        assertTrue(tab.handleEvent(event), event)
        return tab.commandResponses.joinToString("\n")
    }

    /**
     * Plain-text descriptions, so any markup in them is escaped when rendered.
     */
    private fun item(h: TestHost, date: Long, minutes: Int, text: String) =
        XdIssueWorkItem.new(h.issue, h.user, date) { duration = minutes; description = text; usesMarkdown = false }

    @Test
    fun `the tab shows its label and the issue's items newest first, or the no items text`() {
        val h = TestHost(*full)
        assertTrue(tabBean.showTab(h.issue.entity))
        // With no items the label carries no spent-time title.
        assertFalse(tabBean.getName(h.issue.entity).contains("title="))
        assertEquals("Time Tracking", label(h))
        assertTrue(render(h).second.contains("Issue has no work items"))

        // Two items of 30 and 15 minutes fall on the next day, and a typed 90-minute item on the
        // first day. The 135 minutes in all give the 2h 15m title.
        item(h, day + 86_400_000, 30, "newer")
        item(h, day, 90, "older <b>").type = h.project.timeTrackingSettings.workItemTypes.first()
        item(h, day + 86_400_000, 15, "later the same day")
        h.flush()
        assertTrue(tabBean.getName(h.issue.entity).contains("title=\"2h 15m spent"))
        val html = render(h).second
        assertFalse(html.contains("Issue has no work items"))
        // Newest day first, and within a day the item added later comes first. The description's
        // markup comes out escaped.
        assertTrue(html.indexOf("later the same day") < html.indexOf("newer") && html.indexOf("newer") < html.indexOf("older &lt;b&gt;"), html)
        // 90 minutes reads as hours and minutes. The untyped items show the no-type name, and the
        // author's full name appears.
        listOf("16 Nov 2023", "15 Nov 2023", "1 hours 30 min", " 30 min", "Development", "No type", "Alice", "addItemDescArea.focus()")
            .forEach { assertTrue(html.contains(it), it) }
    }

    @Test
    fun `the add form saves a new item through the draft`() {
        val h = TestHost(*full)
        val (tab, _) = render(h)
        // The second type, so the saved item shows that the chosen type was used.
        val type = h.project.timeTrackingSettings.workItemTypes.toList()[1]
        val types = call(tab, "$ewi.WorkItemTypeSelect.changeType:Load")
        // Loading the select returns each default type name as an option.
        XdWorkItemType.defaultTypeNames.forEach { assertTrue(types.contains("{text: \"$it\""), it) }

        // The day is sent 15 hours past its midnight. The saved date comes back as that midnight,
        // and 1h 30m is saved as 90 minutes.
        val out = call(tab, "$ewi:methodCall_save", "$ewi.itemDay" to "${day + 15 * 3_600_000}",
            "$ewi.duration" to "1h 30m", "$ewi.itemDescription" to "did it", "$ewi.WorkItemTypeSelect.changeType" to type.entity.toIdString())
        val saved = h.issue.workItems.toList().single() as XdIssueWorkItem
        assertEquals(listOf(90, day, "did it", type, h.user), listOf(saved.duration, saved.date, saved.description, saved.type, saved.author))
        // Saving consumes the draft that backed the form.
        assertTrue(XdWorkItemDraft.all().isEmpty)
        // The response carries the new row and the updated title, and re-enables a disabled
        // control.
        assertTrue(out.contains("did it") && out.contains("1h 30m spent") && out.contains("removeAttr(\"disabled\")"), out)
    }

    @Test
    fun `a row's edit handler opens the form on the item and its save changes it`() {
        val h = TestHost(*full)
        val saved = item(h, day, 90, "first")
        h.flush()
        val (tab, _) = render(h)
        // Each row's ids hang off wic_ plus the item id: vwi is its view and ecwi its edit form.
        val row = "TimeTrackingIssueTab.wic_${saved.entity.toIdString()}"
        // Clicking edit returns the form with its duration field.
        assertTrue(call(tab, "$row.vwi.wic.editWorkItem:click").contains("$row.ecwi.duration"))
        val out = call(tab, "$row.ecwi:methodCall_save", "$row.ecwi.duration" to "2h", "$row.ecwi.itemDescription" to "second")
        assertEquals(listOf(120, "second"), listOf(saved.duration, saved.description))
        // After the save the edit form is gone from the response.
        assertFalse(out.contains("$row.ecwi.duration"), out)
    }

    @Test
    fun `a row's delete handler removes the item`() {
        val h = TestHost(*full)
        val saved = item(h, day, 90, "first")
        h.flush()
        val (tab, _) = render(h)
        // The delete leaves no items, so the no-items text is sent back.
        val out = call(tab, "TimeTrackingIssueTab.wic_${saved.entity.toIdString()}.vwi.wic:methodCall_delete")
        assertTrue(h.issue.workItems.isEmpty)
        assertTrue(out.contains("Issue has no work items"), out)
    }

    @Test
    fun `bad durations are refused, a reader sees no form or links, the tab needs tracking and the read permission`() {
        val h = TestHost(*full)
        val (tab, _) = render(h)
        // An empty duration is refused with a highlight on the duration field, and an unparsable
        // one gets a format error. Neither saves an item.
        assertTrue(call(tab, "$ewi:methodCall_save", "$ewi.itemDescription" to "x")
            .contains("highlight[$ewi.duration]: Duration cannot be empty"))
        assertTrue(call(tab, "$ewi:methodCall_save", "$ewi.duration" to "soon")
            .contains("highlight[$ewi.duration]: Wrong format"))
        assertTrue(h.issue.workItems.isEmpty)

        item(h, day, 90, "alice's")
        // With the spent-time field cleared, the tab still shows once the reader may read work
        // items.
        h.project.timeTrackingSettings.spentTime = null
        val bob = XdUser.new { login = "bob"; fullName = "Bob" }
        Permissions.grant(bob, READ_ISSUE)
        h.flush()
        // From here on the tab is checked as the second user, who starts with READ_ISSUE only.
        CurrentUserProvider.setLoggedInUser(bob.entity)
        assertFalse(tabBean.showTab(h.issue.entity))
        Permissions.grant(bob, READ_WORK_ITEM)
        h.flush()
        assertTrue(tabBean.showTab(h.issue.entity))
        // With tags stripped, the label ends with the item count, here 1.
        assertEquals("Time Tracking1", label(h))
        val html = render(h).second
        assertTrue(html.contains("alice's"))
        // A reader gets no add form ids, no edit or delete links and no focus script.
        listOf(ewi, "editWorkItem", "deleteWorkItem", "addItemDescArea.focus()").forEach { assertFalse(html.contains(it), it) }

        // With tracking off the tab is hidden even from a permitted reader.
        h.project.timeTrackingSettings.enabled = false
        h.flush()
        assertFalse(tabBean.showTab(h.issue.entity))
    }
}
