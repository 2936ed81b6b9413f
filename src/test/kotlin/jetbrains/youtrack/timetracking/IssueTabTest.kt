package jetbrains.youtrack.timetracking

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission.*
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.workItems
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import webr.framework.controller.BaseApplication
import webr.framework.textBuilder.TBuilderContext

class IssueTabTest {
    private val day = 1_700_049_600_000L // 2023-11-15T12:00Z

    private fun render(h: TestHost): Pair<TemplateComponent, String> {
        val factory = ServiceLocator.getBean("TimeTrackingIssueTab") as ITemplateFactory
        val tab = factory.create(null, "TimeTrackingIssueTab", mutableMapOf<String, Any?>("issue" to h.issue.entity))
        val b = TBuilderContext()
        TemplateComponent.buildTemplateComponent(tab, b)
        return tab to b.toString()
    }

    private fun call(tab: TemplateComponent, event: String, vararg values: Pair<String, String>) {
        BaseApplication.setRequest(null)
        values.forEach { (k, v) -> BaseApplication.getRequest().setParameter(k, v) }
        tab.handleEvent(event)
    }

    @Test
    fun `explore`() {
        val h = TestHost(READ_ISSUE, UPDATE_ISSUE, READ_WORK_ITEM, UPDATE_WORK_ITEM)
        val tabBean = ServiceLocator.getBean("timeTrackingIssueTab") as TimeTrackingIssueTab
        println("showTab=" + tabBean.showTab(h.issue.entity) + " name=" + tabBean.getName(h.issue.entity))
        val (tab, html) = render(h)
        println(html)
        val type = h.project.timeTrackingSettings.workItemTypes.first()
        val p = "TimeTrackingIssueTab.ewi"
        call(tab, "$p:methodCall_save", "$p.itemDay" to "$day", "$p.duration" to "1h 30m",
            "$p.itemDescription" to "did *it*", "$p.WorkItemTypeSelect.changeType" to type.entity.toIdString())
        println(tab.commandResponses)
        println(h.issue.workItems.toList().map { "${it.duration} ${it.date} ${it.description} ${it.type?.name}" })
        println(render(h).second)
    }
}
