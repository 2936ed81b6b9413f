/*
 * A Spring service defines the "period" custom field type. Each issue's value is stored as an Int
 * of minutes in a property named by the prototype's id, and workTimeSettings converts it to and
 * from a Joda Period. Filtering, range matching and sorting all run as queries on that minutes
 * property. Writes go through setValueInMinutes, which works out the change against the stored
 * value, rejects negative minutes, stores the new value and, when propagation is on, adds the
 * change up the parent chain for fields that are a project's estimate or spent time.
 */
package jetbrains.youtrack.timetracking.periodField

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyRange
import jetbrains.exodus.query.SortByProperty
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.timetracking.periodField.parser.ParserPeriodField
import jetbrains.youtrack.timetracking.periodField.parser.PeriodFieldValue
import jetbrains.youtrack.timetracking.periodField.parser.PeriodPrefixIterable
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.plugin.LimitArgumentException
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query
import org.joda.time.Period
import org.springframework.stereotype.Service

@Service
class PeriodFieldType : SimpleCustomFieldType<Entity, Period>(), PeriodFieldTypeExt {
    /**
     * Returns the shared companion list, so every instance reports the same keys, including the
     * PERIODS tree registered in install.
     */
    override val treeKeys: List<String>
        get() {
            return PERIOD_TREE_KEYS
        }

    /**
     * Runs once after Spring constructs the bean and sets the type name, its localized
     * presentation key and the web and mobile editors.
     */
    @PostConstruct
    fun setup() {
        name = "period"
        setNamePresentation("youtrack.customfieldtype.period")
        editor = "StringBasedValueEditor"
        editorMobile = "StringBasedEditorMobile"
    }

    /**
     * The Period is converted to minutes first, so the query matches the stored Int and not a
     * Period object.
     */
    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Period?): Iterable<Entity> {
        return issues.asQuery(XdIssue).query(PropertyEqual(asXd(prototype).id, value?.let { workTimeSettings.getMinutes(it) })).entityIterable
    }

    /**
     * A missing stored value stays null; otherwise the minutes are turned back into a Period by
     * the same work time settings that converted them on write.
     */
    override fun getValue(issue: Entity, prototype: Entity): Period? {
        return getValueInMinutes(issue, prototype)?.let {
            workTimeSettings.getPeriod(it)
        }
    }

    override fun getValueRenderer(nullValueText: String): FieldValueRenderer<Period> {
        return PeriodFieldValueRenderer(nullValueText)
    }

    /**
     * This path always propagates, because the two-argument setValueInMinutes passes true.
     */
    override fun setValue(issue: Entity, prototype: Entity, value: Period?) {
        setValueInMinutes(issue, prototype, value?.let { workTimeSettings.getMinutes(it) })
    }

    override fun setValueInMinutes(issue: Entity, prototype: Entity, minutes: Int?) {
        setValueInMinutes(issue, prototype, minutes, true)
    }

    override fun getValueInMinutes(issue: Entity, prototype: Entity): Int? {
        // The raw property is read under the prototype id and cast to a nullable Int, so an issue
        // with no value gives null.
        return PrimitiveAssociationSemantics.get(issue, asXd(prototype).id, null) as Int?
    }

    override fun getFieldWrapper(i: IssueContainer, field: Entity): PeriodFieldWrapper {
        return PeriodFieldWrapper(i, field, this)
    }

    /**
     * A plain integer string is taken as minutes, so "90" becomes workTimeSettings.getPeriod(90).
     * Any other text goes to the period formatter, and a parse failure returns null instead of
     * throwing.
     */
    override fun createValueFromString(value: String): Period? {
        try {
            return workTimeSettings.getPeriod(value.toInt())
        } catch (ex: NumberFormatException) {
            try {
                return timeTrackingProvider.periodFormatter.parsePeriod(value)
            } catch (iae: IllegalArgumentException) {
                return null
            }
        }
    }


    override fun install() {
        // The tree key matches the "PERIODS" entry in PERIOD_TREE_KEYS and uses the companion
        // comparator, which orders parsed values by minutes.
        prefixTrees.putTree("PERIODS", PeriodPrefixIterable(),
                TreeKeyLocation.NONE, TreeKeyLocation.NONE, createComparator())
        super.install()
    }

    override fun getValueClass() = Period::class.java


    override fun filterIssuesRange(issues: Iterable<Entity>, left: Period, right: Period, prototype: Entity): Iterable<Entity> {
        // rangeOf orders the bounds, so a reversed pair selects the same issues.
        val (min, max) = rangeOf(left, right)
        return issues.asQuery(XdIssue).query(PropertyRange(asXd(prototype).id, min, max)).entityIterable
    }

    override fun matchesRange(issue: Entity, left: Period, right: Period, prototype: Entity): Boolean {
        val (min, max) = rangeOf(left, right)
        // An issue without a value never matches a range.
        return getValueInMinutes(issue, prototype)?.let { it in min..max } ?: false
    }

    /**
     * A null bound becomes an Int extreme, which leaves that side open. Reversed bounds are
     * swapped: left 120 and right 60 minutes give (60, 120).
     */
    private fun rangeOf(left: Period?, right: Period?): Pair<Int, Int> {
        val lv = if (left != null) workTimeSettings.getMinutes(left) else Int.MIN_VALUE
        val rv = if (right != null) workTimeSettings.getMinutes(right) else Int.MAX_VALUE
        if (lv > rv) {
            return Pair(rv, lv)
        } else {
            return Pair(lv, rv)
        }
    }

    override fun sort(issues: Iterable<Entity>, asc: Boolean?, prototype: Entity): Iterable<Entity> {
        // A null direction sorts ascending.
        return issues.asQuery(XdIssue).query(SortByProperty(null, asXd(prototype).id, asc ?: true)).entityIterable
    }

    override fun createProjectCustomField(project: Entity, prototype: Entity): Entity {
        return PeriodProjectCustomFieldImpl.constructor(project, prototype)
    }

    override fun getProjectFieldType(): String {
        return "PeriodProjectCustomField"
    }


    /**
     * With propagate false, only this issue is written and the ancestors keep their aggregated
     * values. The delta must be read before setMinutesToIssue, because the old value is gone after
     * the write.
     */
    fun setValueInMinutes(issue: Entity, prototype: Entity, minutes: Int?, propagate: Boolean) {
        // Delta is new minus the value just before this write, with null counted as 0: going from
        // 90 to null gives -90. A zero delta skips the parent walk entirely.
        val deltaInMinutes = getDeltaInMinutes(issue, prototype, minutes)
        setMinutesToIssue(issue, prototype, minutes)
        if (propagate) {
            if (deltaInMinutes != 0) {
                propagateDeltaToAncestors(issue, prototype, deltaInMinutes)
            }
        }
    }


    private fun setMinutesToIssue(issue: Entity, prototype: Entity, minutes: Int?) {
        // Zero and null are allowed; only a negative count is refused. A removed issue is left out
        // of the validation exception, and a live one is attached to it.
        if (minutes != null && minutes < 0) {
            throw if (EntityOperations.isRemoved(issue))
                ConstraintsValidationException(UserConstraintValidationException(localizer.localizedMsg("PeriodFieldType.Can_t_have_negative_period_field")))
            else
                ConstraintsValidationException(UserConstraintValidationException(localizer.localizedMsg("PeriodFieldType.Can_t_have_negative_period_field"), issue as TransientEntity))
        }
        PrimitiveAssociationSemantics.set(issue, asXd(prototype).id, minutes)
    }

    // Adds the change of an estimate or spent time field to the same field of the parent issues
    private fun propagateDeltaToAncestors(child: Entity, prototype: Entity, deltaInMinutes: Int) {
        val xdChild = child.toXd<XdIssue>()
        val xdPrototype = prototype.toXd<XdCustomFieldPrototype>()
        val childProject = xdChild.project
        val childProjectField = xdPrototype.getProjectCustomField(childProject)
        // If the prototype is not attached to the child's project, nothing propagates.
        if (childProjectField != null) {
            val childProjectTts = childProject.timeTrackingSettings
            val parent = xdChild.parent
            if (parent == null) {
                return
            }
            val parentProject = parent.project
            val parentProjectTts = parentProject.timeTrackingSettings
            // The child's project field is matched against its project's time tracking settings to
            // decide which aggregate it feeds.
            val isEstimate = childProjectTts.estimate == childProjectField

            val isSpentTime = childProjectTts.spentTime == childProjectField
            if (!isEstimate && !isSpentTime) {
                return
            }
            // The walk stops when the parent's project has no matching estimate or spent time
            // setting.
            if (isEstimate && parentProjectTts.estimate == null || isSpentTime && parentProjectTts.spentTime == null) {
                return
            }
            // An estimate that is not also spent time stops here when the parent's estimate should
            // not be edited. A field that is both keeps going.
            if (isEstimate && !TimeTrackingSettingsImpl.shouldEditEstimateForIssue(parent.entity) && !isSpentTime) {
                return
            }
            // A parent with no value counts as 0, so its first aggregated value equals the delta.
            val oldParentValue = getValueInMinutes(parent.entity, prototype) ?: 0

            // Checks for overflow before adding. With an old value of 2147483600 and a delta of
            // 100, the headroom is 47, so this throws. A negative delta always passes here when
            // the old value is not negative.
            if (Int.MAX_VALUE - oldParentValue < deltaInMinutes) {
                throw LimitArgumentException(
                        LocalizationObject("PeriodFieldType.Aggregated_value_in_parent_issue_{0}_is_too_large", parent.entityId.toString()),
                        localizer.localizedMsg("PeriodFieldType.Aggregated_value_is_too_large"))
            }
            val newValue = oldParentValue + deltaInMinutes
            // The negative check applies to the parent as well. A parent at 30 with a delta of -90
            // would get -60, and the write throws.
            setMinutesToIssue(parent.entity, prototype, newValue)
            // The same delta goes on up the chain, so each ancestor changes by exactly the child's
            // change. The walk ends at the root or at the first ancestor that fails a check above.
            propagateDeltaToAncestors(parent.entity, prototype, deltaInMinutes)
        }
    }

    private fun getDeltaInMinutes(issue: Entity, prototype: Entity, newValue: Int?): Int {
        // Reads the value before this write, so repeated sets within one transaction each pass
        // only their own change to the ancestors, which already hold the earlier ones.
        val oldValue = getValueInMinutes(issue, prototype)
        return (newValue ?: 0) - (oldValue ?: 0)
    }

    /**
     * Overload for typed issue and prototype objects that unwraps them to entities.
     */
    fun getValueInMinutes(issue: XdIssue, prototype: XdCustomFieldPrototype): Int? = getValueInMinutes(issue.entity, prototype.entity)

    /**
     * A Period is accepted once the base check passes. Null is accepted only if the issue's
     * project field allows empty values, and a missing project field counts as not allowed. Any
     * other value type is rejected.
     */
    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        if (super<SimpleCustomFieldType>.canSetValue(issue, prototype, value)) {
            if (value is Period) return true
            else if (value == null) {
                val xdPrototype = prototype.toXd<XdCustomFieldPrototype>()
                val xdProjectCustomField = xdPrototype.getProjectCustomField(issue.toXd<XdIssue>().project)
                return xdProjectCustomField?.canBeEmpty ?: false
            }
        }
        return false
    }

  private  fun asXd(entity: Entity): XdAbstractCustomFieldPrototype {
        return entity.toXd<XdAbstractCustomFieldPrototype>()
    }

    /**
     * The installer turns each field prototype into a ParserPeriodField for query keywords.
     */
    override fun createInstaller() =
            object : CustomFieldKeyWordInstaller<ParserPeriodField>(this) {
                override fun toField(entity: XdCustomFieldPrototype) = ParserPeriodField(entity)
            }

    companion object {
        /**
         * The empty-field tree, the PERIODS tree and the open range tree are the prefix trees this
         * type uses.
         */
        val PERIOD_TREE_KEYS = listOf(
                EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD,
                "PERIODS",
                "OPEN_RANGE")

        fun createComparator(): Comparator<Any> {
            return object : Comparator<Any> {
                /**
                 * Identical references are equal. Two PeriodFieldValue items compare by the
                 * difference of their minutes, so 90 against 60 gives 30 and the first sorts after
                 * the second. Any other pair compares as equal.
                 */
                override fun compare(left: Any?, right: Any?): Int {
                    if (left === right) {
                        return 0
                    }
                    if (left is PeriodFieldValue && right is PeriodFieldValue) {
                        val leftMinutes = workTimeSettings.getMinutes(left.fieldValue)
                        val rightMinutes = workTimeSettings.getMinutes(right.fieldValue)
                        return leftMinutes - rightMinutes
                    }
                    return 0
                }
            }
        }
    }
}
