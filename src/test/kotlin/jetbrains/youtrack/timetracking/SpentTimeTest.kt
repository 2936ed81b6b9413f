package jetbrains.youtrack.timetracking

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.*
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import kotlinx.dnq.toXd
import org.joda.time.Period
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SpentTimeTest {
    fun p(s: String, f: () -> Any?) = println("### $s: " + try { f() } catch (e: Throwable) { "THROWS $e / ${e.cause}" })
    fun field(p: XdProject, name: String) = periodFieldType.getProjectCustomField(p.entity, periodFieldType.getPrototype(name)).toXd<XdPeriodProjectCustomField>()
    fun raw(i: jetbrains.youtrack.persistent.XdIssue, name: String) = i.entity.getProperty(periodFieldType.getPrototype(name).toXd<XdCustomFieldPrototype>().id)

    @Test
    fun more() {
        val h = TestHost(Permission.UPDATE_WORK_ITEM)
        h.issue.estimateInMinutes = 100; h.flush()
        val sub = h.newIssue(2); sub.estimateInMinutes = 40; sub.spentTimeInMinutes = 10; h.flush()
        sub.parent = h.issue; h.flush()
        p("own est parent") { h.issue.estimateInMinutes to h.issue.spentTimeInMinutes }
        sub.estimateInMinutes = 60; h.flush()
        p("own est parent after sub est change") { h.issue.estimateInMinutes }
        p("tt") { h.issue.ttEstimate = Period.hours(2); h.flush(); h.issue.estimateInMinutes to h.issue.ttSpentTime }
        val i3 = h.newIssue(3); i3.addWorkItem { duration = 30 }; h.flush()
        p("delete issue") { i3.delete(); h.flush(); "ok" }
        h.project.timeTrackingSettings.enabled = false; h.flush()
        val it = h.newIssue(4).addWorkItem { duration = 30 }; h.flush()
        h.project.timeTrackingSettings.enabled = true; h.flush()
        p("negative") { it.delete(); h.flush() }
        p("new settings") {
            h.issue.spentTimeInMinutes = 999; h.flush()
            h.issue.addWorkItem { duration = 5 }; h.flush()
            h.issue.spentTimeInMinutes = 999; h.flush()
            XdTimeTrackingSettings.new(h.project) { enabled = true; XdTimeTrackingSettings.mpsType.initDefaults(entity) }; h.flush()
            h.issue.spentTimeInMinutes
        }
    }
}
