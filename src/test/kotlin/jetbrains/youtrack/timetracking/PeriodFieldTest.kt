package jetbrains.youtrack.timetracking

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.timetracking.periodField.*
import jetbrains.youtrack.timetracking.persistence.*
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.junit.jupiter.api.Test

class PeriodFieldTest {
    fun p(s: String, f: () -> Any?) = println("### $s: " + try { f() } catch (e: Throwable) { "THROWS $e / ${e.cause}" })

    fun req(m: Int?, pr: String?) = object : PeriodValue() {
        override val isDetached get() = true
        override val minutes get() = detachedValues["minutes"] as Int
        override val presentation get() = detachedValues["presentation"] as String
    }.apply { m?.let { detachedValues["minutes"] = it }; pr?.let { detachedValues["presentation"] = it } }

    @Test
    fun explore() {
        val h = TestHost(Permission.UPDATE_ISSUE, Permission.READ_ISSUE)
        val tts = h.project.timeTrackingSettings
        val est = tts.estimate!!
        val spent = tts.spentTime!!
        p("est type") { est.entity.type + " " + est.prototype.entity.getProperty("fieldType") }
        p("set est 90") { periodFieldType.setValueInMinutes(h.issue.entity, est.prototype.entity, 90); h.flush(); h.issue.entity.getProperty(est.prototype.id) }
        p("get value") { periodFieldType.getValue(h.issue.entity, est.prototype.entity) }
        p("negative") { periodFieldType.setValueInMinutes(h.issue.entity, est.prototype.entity, -5) }
        h.issue.estimateInMinutes = 90
        val sub = h.newIssue(2); sub.parent = h.issue; h.flush()
        p("parent after link") { h.issue.estimateInMinutes to h.issue.spentTimeInMinutes }
        sub.estimateInMinutes = 30; h.flush()
        p("parent after sub est 30") { h.issue.estimateInMinutes }
        sub.spentTimeInMinutes = 20; h.flush()
        p("parent spent after sub 20") { h.issue.spentTimeInMinutes }
        h.issue.estimateInMinutes = Int.MAX_VALUE - 10; h.flush()
        p("too large") { sub.estimateInMinutes = 60 }
        p("est after too large") { h.issue.estimateInMinutes }
        h.issue.estimateInMinutes = 120; sub.estimateInMinutes=30; h.flush()
        val c = object : IssueContainer { override fun getIssue() = h.issue.entity }
        val w = periodFieldType.getFieldWrapper(c, est.entity)
        p("wrapper renderer") { w.valueRenderer.javaClass.simpleName }
        p("render full") { w.valueRenderer.renderValue(w.value, DetalizationLevel.FULL) }
        p("render api") { w.valueRenderer.renderValue(w.value, DetalizationLevel.API) }
        p("render prim") { w.valueRenderer.renderValue(w.value, DetalizationLevel.PRIMITIVE) }
        p("setValueString") { w.setValueString("1d 2h"); h.issue.estimateInMinutes }
        h.issue.spentTimeInMinutes = 700; h.flush()
        p("render overdue") { w.valueRenderer.renderValue(w.value, DetalizationLevel.FULL) }
        val sw = periodFieldType.getFieldWrapper(c, spent.entity)
        p("spent set while tracking") { sw.setValueString("1h") }
        p("spent renderer") { sw.valueRenderer.javaClass.simpleName + " " + sw.valueRenderer.renderValue(sw.value, DetalizationLevel.PRIMITIVE) }
        // REST
        val aware = ServiceLocator.context.getBean(PeriodTypeAware::class.java)
        val pcf = aware.wrapProjectCustomField(est.entity)
        val icf = aware.wrapIssueCustomField(XodusDatabase.wrap(Issue::class.java, h.issue.entity), pcf)
        p("rest value") { val v = (icf as PeriodIssueCustomField).value; v?.minutes to v?.presentation }
        p("rest set") { (icf as PeriodIssueCustomField).value = PeriodValue(workTimeSettings.getPeriod(45)); h.issue.estimateInMinutes }
        p("rest set request") { (icf as PeriodIssueCustomField).value = object : PeriodValue() { override val minutes = 50 }; h.issue.estimateInMinutes }
        // WF
        p("wf get") { WF_PeriodsImpl.getPeriodFieldValueInMinutes("Estimation", h.issue.entity) }
        p("wf set") { WF_PeriodsImpl.setPeriodFieldValueInMinutes("Estimation", 77, h.issue.entity); WF_PeriodsImpl.getPeriodFieldOldValueInMinutes("Estimation", h.issue.entity) }
        p("wf unknown") { WF_PeriodsImpl.getPeriodFieldValueInMinutes("Nope", h.issue.entity) }
        // converters
        p("rest req minutes") { (icf as PeriodIssueCustomField).value = req(50, null); h.issue.estimateInMinutes }
        p("rest req pres") { (icf as PeriodIssueCustomField).value = req(null, "1h 5m"); h.issue.estimateInMinutes }
        p("rest req both ok") { (icf as PeriodIssueCustomField).value = req(90, "1h 30m"); h.issue.estimateInMinutes }
        p("rest req conflict") { (icf as PeriodIssueCustomField).value = req(90, "1h"); h.issue.estimateInMinutes }
        p("rest updateFrom") { (icf as PeriodIssueCustomField).updateFrom(PeriodIssueCustomField().apply { value = req(15, null) }); h.issue.estimateInMinutes }
        h.flush()
        val conv = ServiceLocator.context.getBeansOfType(jetbrains.charisma.customfields.simple.common.SimpleTypeConverter::class.java)
        p("assert est") { conv["periodToIntegerHoursConverter"]!!.assertCanConvert(est.prototype) }
        tts.enabled = false; h.flush()
        p("assert est off") { conv["periodToIntegerHoursConverter"]!!.assertCanConvert(est.prototype) }
        p("convert est") { conv["periodToIntegerHoursConverter"]!!.unsafeConvert(est.prototype); h.flush(); Triple(tts.estimate, est.prototype.getValue(h.issue), est.prototype.getValue(sub)) }
        p("back to period") { conv["intDaysToPeriodConverter"]!!.unsafeConvert(est.prototype); h.flush(); Triple(est.prototype.type.name, est.prototype.getValue(h.issue), est.prototype.getValue(sub)) }
        p("clearValuesSafe") { DnqUtils.getPersistentClassInstance<PeriodProjectCustomFieldImpl>(spent.entity, "PeriodProjectCustomField").clearValuesSafe(spent.entity); h.flush(); tts.spentTime to h.issue.entity.getProperty(spent.prototype.id) }
        p("converters") { ServiceLocator.context.getBeansOfType(jetbrains.charisma.customfields.simple.common.SimpleTypeConverter::class.java).map { it.key + "=" + it.value.name + "/" + it.value.localizedNameGetter() } }
    }
}
