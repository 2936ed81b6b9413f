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
        val s = h.project.timeTrackingSettings
        val st = s.spentTime!!
        val sub = h.newIssue(2); h.flush()
        sub.parent = h.issue; h.flush()
        h.issue.addWorkItem { duration = 10 }; sub.addWorkItem { duration = 20 }; h.flush()
        p("start") { raw(h.issue, "Spent time") to raw(sub, "Spent time") }
        val wt = field(h.project, "Work time"); h.flush()
        s.spentTime = wt; h.flush()
        p("work time") { raw(h.issue, "Work time") to raw(sub, "Work time") }
        s.spentTime = st; h.flush()
        p("back") { raw(h.issue, "Spent time") to raw(sub, "Spent time") }
    }
}
