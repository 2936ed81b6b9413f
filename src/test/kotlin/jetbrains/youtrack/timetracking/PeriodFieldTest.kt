/*
 * Tests the period custom field that time tracking uses. Values are stored as minutes on the issue
 * entity, read back as Joda periods and summed into parent issues. The tests also cover how the
 * field wrapper, the REST field and the workflow helpers read and write values, which writes are
 * refused and with what messages, and how type converters turn integer and float hours or days
 * into periods and back. Each test builds its own TestHost. Tests call h.flush() between writes
 * wherever a later check depends on stored, aggregated or old values.
 */
package jetbrains.youtrack.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.persistence.customfields.wrapProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.customfields.DetalizationLevel.*
import jetbrains.youtrack.core.security.Permission.READ_ISSUE
import jetbrains.youtrack.core.security.Permission.UPDATE_ISSUE
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.timetracking.periodField.*
import jetbrains.youtrack.timetracking.persistence.*
import jetbrains.youtrack.timetracking.plugin.LimitArgumentException
import org.joda.time.Period
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PeriodFieldTest {
    /**
     * Anonymous IssueContainer that the period field wrapper is built from; it hands back the
     * entity of the given issue.
     */
    private fun container(issue: XdIssue) = object : IssueContainer { override fun getIssue() = issue.entity }

    /** An issue field as a request gives it, its value with only the parts the request names. */
    private fun request(minutes: Int? = null, presentation: String? = null) = PeriodIssueCustomField().apply {
        // The value is detached, so its minutes and presentation getters read straight from
        // detachedValues; a part passed as null is never put in the map, so a request built with
        // one part carries only that key.
        value = object : PeriodValue() {
            override val isDetached get() = true
            override val minutes get() = detachedValues["minutes"] as Int
            override val presentation get() = detachedValues["presentation"] as String
        }.apply {
            minutes?.let { detachedValues["minutes"] = it }
            presentation?.let { detachedValues["presentation"] = it }
        }
    }

    /**
     * Builds the REST view of an issue's period field as the REST layer would: the PeriodTypeAware
     * bean wraps the issue resource together with its project custom field, and the result is cast
     * so that updateFrom can be called on it.
     */
    private fun restField(issue: XdIssue, field: Entity): PeriodIssueCustomField {
        val aware = ServiceLocator.getBean(PeriodTypeAware::class.java)
        val issueResource = XodusDatabase.wrap(Issue::class.java, issue.entity)
        return aware.wrapIssueCustomField(issueResource, wrapProjectCustomField(issueResource, field)) as PeriodIssueCustomField
    }

    /**
     * The chain is h.issue, then parent, then sub. Values set on sub are stored in minutes and
     * added into both ancestors; a value later set by hand on the parent holds against later
     * subtask changes and is carried up in its place.
     */
    @Test
    fun `values are kept in minutes, read as periods and added up to the ancestors`() {
        val h = TestHost()
        val estimate = h.project.timeTrackingSettings.estimate!!.prototype.entity
        val spent = h.project.timeTrackingSettings.spentTime!!.prototype.entity
        val parent = h.newIssue(2).apply { this.parent = h.issue }
        val sub = h.newIssue(3).apply { this.parent = parent }
        h.flush()
        // One week plus 60 minutes is stored as 2460 minutes, so a week counts here as 2400
        // minutes (5 days of 8 hours); reading it back gives weeks(1).plusHours(1) rather than raw
        // minutes.
        periodFieldType.setValue(sub.entity, estimate, Period.weeks(1).plusMinutes(60))
        periodFieldType.setValueInMinutes(sub.entity, spent, 90)
        h.flush()
        // The raw property is named customField plus the prototype's local id, and it holds the
        // minutes as an Int.
        assertEquals(2460, sub.entity.getProperty("customField" + estimate.id.localId))
        assertEquals(Period.weeks(1).plusHours(1), periodFieldType.getValue(sub.entity, estimate))
        // Both the parent and the top issue get the subtask's 2460 and 90.
        assertEquals(listOf(2460, 90, 2460, 90), listOf(parent.estimateInMinutes, parent.spentTimeInMinutes,
            h.issue.estimateInMinutes, h.issue.spentTimeInMinutes))

        sub.spentTimeInMinutes = 30
        parent.estimateInMinutes = 100 // set by hand (and carried up): no longer the sum of its subtasks
        h.flush()
        // This change on the only subtask does not replace the parent's hand-set 100, and the top
        // issue keeps 100 as well, while the spent-time change to 30 still goes up both levels.
        sub.estimateInMinutes = 60
        h.flush()
        assertEquals(listOf(100, 30, 100, 30), listOf(parent.estimateInMinutes, parent.spentTimeInMinutes,
            h.issue.estimateInMinutes, h.issue.spentTimeInMinutes))
    }

    @Test
    fun `the wrapper stores text and renders minutes, periods and the estimate against the spent time`() {
        // A day counts as 8 hours here, so "1d 2h" is 480 + 120 = 600 minutes.
        val h = TestHost(READ_ISSUE, UPDATE_ISSUE)
        val tts = h.project.timeTrackingSettings
        val estimate = periodFieldType.getFieldWrapper(container(h.issue), tts.estimate!!.entity)
        // With no value, the FULL rendering is a question mark.
        assertEquals("?", estimate.valueRenderer.renderValue(null, FULL))
        estimate.setValueString("1d 2h")
        h.issue.spentTimeInMinutes = 150
        assertEquals(600, h.issue.estimateInMinutes)
        val r = estimate.valueRenderer
        // API and RAW render the stored minutes as text; both PRIMITIVE levels render the period's
        // presentation.
        assertEquals(listOf("600", "600", "1d 2h", "1d 2h"), listOf(API, RAW, PRIMITIVE, PRIMITIVE_NO_LOCALIZATION).map { r.renderValue(estimate.value, it) })
        // FULL renders the estimate against the spent time: 600 - 150 = 450 minutes, shown as 7h
        // 30m left.
        assertTrue(r.renderValue(estimate.value, FULL).contains("title=\"7h 30m left out of 1d 2h\""))
        h.issue.spentTimeInMinutes = 700
        // Once the spent time exceeds the estimate, 700 - 600 = 100 minutes is shown as 1h 40m
        // overdue.
        assertTrue(r.renderValue(estimate.value, FULL).contains("title=\"1h 40m overdue out of 1d 2h\""))
        val spent = periodFieldType.getFieldWrapper(container(h.issue), tts.spentTime!!.entity)
        // With 8-hour days, 700 minutes is 1d (480) + 3h (180) + 40m.
        assertEquals("1d 3h 40m", spent.valueRenderer.renderValue(spent.value, FULL))
    }

    @Test
    fun `the spent-time field is editable with tracking off and clearing its values unlinks it`() {
        // With tracking disabled, the spent-time wrapper accepts a string value, unlike the
        // refusal test below where tracking is on.
        val h = TestHost(READ_ISSUE, UPDATE_ISSUE, trackingEnabled = false)
        val tts = h.project.timeTrackingSettings
        val spentField = tts.spentTime!!.entity
        val prototype = tts.spentTime!!.prototype.entity
        periodFieldType.getFieldWrapper(container(h.issue), spentField).setValueString("1h")
        assertEquals(60, h.issue.spentTimeInMinutes)
        h.flush()
        // clearValuesSafe is reached through the persistent class instance of the project field.
        // After the flush, the settings no longer point at a spent-time field and the issue has no
        // stored minutes for its prototype.
        DnqUtils.getPersistentClassInstance<PeriodProjectCustomFieldImpl>(spentField, "ProjectCustomField").clearValuesSafe(spentField)
        h.flush()
        assertNull(tts.spentTime)
        assertNull(periodFieldType.getValueInMinutes(h.issue.entity, prototype))
    }

    /**
     * updateFrom accepts minutes, a presentation, or both when they agree; the refusal test shows
     * that parts which disagree are rejected.
     */
    @Test
    fun `REST gives minutes and presentation and takes either`() {
        val h = TestHost(READ_ISSUE, UPDATE_ISSUE)
        val field = restField(h.issue, h.project.timeTrackingSettings.estimate!!.entity)
        field.updateFrom(request(minutes = 90))
        // Reading back gives both parts: 90 minutes and its presentation, 1h 30m.
        assertEquals(90 to "1h 30m", field.value!!.let { it.minutes to it.presentation })
        field.updateFrom(request(presentation = "1d 1m"))
        // "1d 1m" parses to 480 + 1 = 481 minutes.
        assertEquals(481, h.issue.estimateInMinutes)
        field.updateFrom(request(minutes = 60, presentation = "1h"))
        assertEquals(60, field.value!!.minutes)
    }

    /**
     * WF_PeriodsImpl addresses period fields by prototype name on the issue.
     */
    @Test
    fun `workflows read, read the old value of and set a period field by name`() {
        val h = TestHost()
        WF_PeriodsImpl.setPeriodFieldValueInMinutes("Estimation", 90, h.issue.entity)
        h.flush()
        // The second write is not flushed, so the old value still reads the flushed 90 while the
        // current value reads 30.
        WF_PeriodsImpl.setPeriodFieldValueInMinutes("Estimation", 30, h.issue.entity)
        assertEquals(30, WF_PeriodsImpl.getPeriodFieldValueInMinutes("Estimation", h.issue.entity))
        assertEquals(90, WF_PeriodsImpl.getPeriodFieldOldValueInMinutes("Estimation", h.issue.entity))
        // A field that was never set has an old value of 0, not null.
        assertEquals(0, WF_PeriodsImpl.getPeriodFieldOldValueInMinutes("Spent time", h.issue.entity))
        // An unknown field name throws, and the message names both the field and the project.
        val e = assertThrows<IllegalArgumentException> { WF_PeriodsImpl.getPeriodFieldValueInMinutes("Story points", h.issue.entity) }
        assertEquals("Field Story points is not found in project DEMO", e.message)
    }

    @Test
    fun `the refusals give their messages`() {
        // Tracking is enabled here, which makes spent time read-only through the wrapper.
        val h = TestHost(READ_ISSUE, UPDATE_ISSUE)
        val tts = h.project.timeTrackingSettings
        // Minutes below zero fail constraint validation during the assignment itself, before any
        // flush.
        val negative = assertThrows<ConstraintsValidationException> { h.issue.estimateInMinutes = -1 }
        assertEquals("Period field cannot have a negative value", negative.message)
        // Unlike the tracking-off case earlier, spent time cannot be set through the wrapper while
        // tracking is on.
        val readOnly = assertThrows<LocalizedLogicException> {
            periodFieldType.getFieldWrapper(container(h.issue), tts.spentTime!!.entity).setValueString("1h")
        }
        assertEquals("You cannot edit the value of this field as it is calculated automatically by the time tracking settings", readOnly.message)
        // 90 minutes and "1h" (60 minutes) disagree, so the REST update is refused.
        val conflict = assertThrows<LocalizedBadRequestException> {
            restField(h.issue, tts.estimate!!.entity).updateFrom(request(minutes = 90, presentation = "1h"))
        }
        assertEquals("Conflict in period value", conflict.message)
        // A prototype used as spent time cannot be converted to integer hours while the settings
        // use it.
        val inUse = assertThrows<LocalizedLogicException> {
            (ServiceLocator.getBean("periodToIntegerHoursConverter") as SimpleTypeConverter).assertCanConvert(tts.spentTime!!.prototype)
        }
        assertEquals("Cannot change the type of this field as it is used in time tracking", inUse.message)

        // The parent holds Int.MAX_VALUE - 10, and adding a subtask's 11 would not fit in an Int.
        // The write therefore throws LimitArgumentException, whose message names the parent's
        // entity id and whose tip is a short form.
        h.issue.spentTimeInMinutes = Int.MAX_VALUE - 10
        val sub = h.newIssue(2).apply { parent = h.issue }
        h.flush()
        val tooLarge = assertThrows<LimitArgumentException> { sub.spentTimeInMinutes = 11 }
        assertEquals("Aggregated value in parent issue ${h.issue.entityId} is too large" to "Aggregated value is too large",
            tooLarge.message to tooLarge.tip)
    }

    /**
     * Runs one converter end to end. A throwaway prototype of the source type, named after the
     * converter, gets a value on h.issue; the converter is asserted to accept the prototype and is
     * then run; after a flush, the converter's localized name and the converted value are
     * returned. The unchecked cast lets setValue take the value as Any.
     */
    @Suppress("UNCHECKED_CAST")
    private fun convert(h: TestHost, converter: String, from: SimpleCustomFieldType<*, *>, value: Any): Pair<String, Any?> {
        val prototype = XdCustomFieldPrototype.new { name = converter; type = from }
        (from as SimpleCustomFieldType<*, Any>).setValue(h.issue.entity, prototype.entity, value)
        val c = ServiceLocator.getBean(converter) as SimpleTypeConverter
        c.assertCanConvert(prototype)
        c.unsafeConvert(prototype)
        h.flush()
        return c.localizedNameGetter() to prototype.getValue(h.issue)
    }

    @Test
    fun `int and float hours and days convert to periods`() {
        val h = TestHost()
        // Integer hours and days map one to one. Float values are split using 60-minute hours and
        // 8-hour days, so 1.25 h is 1h 15m and 1.5 d is 1d 4h.
        assertEquals("hours to period" to Period.hours(3), convert(h, "intHoursToPeriodConverter", integerFieldType, 3))
        assertEquals("days to period" to Period.days(2), convert(h, "intDaysToPeriodConverter", integerFieldType, 2))
        assertEquals("hours to period" to Period.hours(1).withMinutes(15), convert(h, "floatHoursToPeriodConverter", floatFieldType, 1.25f))
        assertEquals("days to period" to Period.days(1).withHours(4), convert(h, "floatDaysToPeriodConverter", floatFieldType, 1.5f))
    }

    @Test
    fun `periods convert to int and float hours and days, clearing settings that use the field`() {
        val h = TestHost(trackingEnabled = false)
        val p = Period.days(1).withHours(6).withMinutes(59) // 899 minutes
        // Integer conversions round down: 899 / 60 = 14.98 gives 14 hours, and 899 / 480 = 1.87
        // gives 1 day.
        assertEquals("period to hours" to 14, convert(h, "periodToIntegerHoursConverter", periodFieldType, p))
        assertEquals("period to days" to 1, convert(h, "periodToIntegerDaysConverter", periodFieldType, p))
        // Float results keep the fraction: 90 / 60 = 1.5 hours and 720 / 480 = 1.5 days.
        assertEquals("period to hours" to 1.5f, convert(h, "periodToFloatHoursConverter", periodFieldType, Period.minutes(90)))
        assertEquals("period to days" to 1.5f, convert(h, "periodToFloatDaysConverter", periodFieldType, Period.hours(12)))

        val tts = h.project.timeTrackingSettings
        val estimate = tts.estimate!!.prototype
        h.issue.estimateInMinutes = 150
        h.flush()
        (ServiceLocator.getBean("periodToIntegerHoursConverter") as SimpleTypeConverter).unsafeConvert(estimate)
        h.flush()
        assertNull(tts.estimate)
        assertEquals(2, estimate.getValue(h.issue))
    }
}
