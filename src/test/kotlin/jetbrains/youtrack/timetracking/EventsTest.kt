package jetbrains.youtrack.timetracking

import jetbrains.charisma.eventSource.eventProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.core.security.Permission.*
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.event.gaprest.impl.ActivityItemImpl
import jetbrains.youtrack.event.security.EntityProxyEvent
import jetbrains.youtrack.timetracking.event.*
import jetbrains.youtrack.timetracking.oldrest.WorkItemEventMarshaller
import jetbrains.youtrack.timetracking.oldrest.WorkItemsChange
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test

class EventsTest {
    @Test
    fun explore() {
        val h = TestHost(READ_ISSUE, READ_WORK_ITEM, UPDATE_WORK_ITEM)
        val types = h.project.timeTrackingSettings.workItemTypes.toList()
        val item = XdIssueWorkItem.new { issue = h.issue; duration = 30; description = "d"; date = 1_700_006_400_000L }
        h.flush()
        fun dump(tag: String) {
            val events = eventProvider.getEventsDirect(h.issue.entity)
            println("$tag: " + events.map { (it.type?.getProperty("name")).toString() + ":" + it.memberName + ":" + it.target.type + " " + it.oldPropertyValue + "->" + it.newPropertyValue + " " + it.javaClass.simpleName})
            for (e in events) {
                val c = eventProvider.getCategory(e) ?: continue
                val act = c.createActivity(e) as ActivityItemImpl
                val proxy = c.createProxyEvent(e)
                println("  cat=${c.name} act=${act.javaClass.simpleName} added=${runCatching{act.getAdded()}} removed=${runCatching{act.getRemoved()}} visible=${(proxy as? EntityProxyEvent<*>)?.isTargetVisible()}")
                if (c.name == "TIME_TRACKING") println("  adapter: " + runCatching { (c.createAdapter(e) as WorkItemEventAdapter).presentation })
                if (c.name == "TIME_TRACKING") println("  change: " + runCatching { WorkItemsChange(e).let { it.added?.map { w -> w.description } to it.removed } })
            }
        }
        dump("add")
        println("md after add=" + item.entity.getProperty("usesMarkdown"))
        println("created=${item.created} updated=${item.updated}")
        item.duration = 45; item.description = "e"; item.date = 1_700_006_400_000L + 86400000L; item.type = types[0]; item.usesMarkdown = true
        h.flush()
        dump("edit")
        eventProvider.getEventsDirect(h.issue.entity).forEach { e -> val en = (e as jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl).entity; println("RAW " + en.getPropertyNames().map { it + "=" + en.getProperty(it) }) }
        println("created=${item.created} updated=${item.updated}")
        item.type = types[1]; h.flush(); dump("type2")
        val m = ServiceLocator.getBean("workItemEventMarshaller") as WorkItemEventMarshaller
        println("marshaller cat=${m.eventCategory}")
        val src = WorkItemAddEventSource()
        println("source: " + src.getDirectEvents(EventSelector(h.issue.entity)).map { it.target.type + "@" + it.timestamp })
        item.delete(); h.flush()
        println("removed DTOs: " + (ServiceLocator.getBean("eventProducer") as EventProducerImpl).removedEvents)
        dump("remove")
    }
}
