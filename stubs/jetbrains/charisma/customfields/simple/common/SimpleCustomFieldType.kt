// Stand-in of the host's API: a custom field type with one value per issue, kept as the issue's property named by the prototype's id.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.IField
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * getValue and setValue read and write that property, and setValue deletes it when given null.
 * filterIssues, matchesRange and sort all compare issues through getValue, and matchesRange leaves
 * out any issue without a value. createInstaller gives null here, so install does nothing and
 * aloneCustomField gives null unless a subclass overrides it.
 */
abstract class SimpleCustomFieldType<E, T> : CustomFieldType<E, T>() {
    private var namePresentationId: String? = null
    var editor: String? = null
    var editorMobile: String? = null

    /** The parser's trees whose keywords are values of this type. */
    open val treeKeys: List<String>
        get() = listOf()

    fun setNamePresentation(id: String) {
        namePresentationId = id
    }

    abstract fun getValueClass(): Class<*>

    abstract fun createValueFromString(value: String): T?

    protected fun propertyOf(prototype: Entity): String = AbstractCustomFieldPrototypeImpl.idOf(prototype)

    @Suppress("UNCHECKED_CAST")
    open fun getValue(issue: Entity, prototype: Entity): T? = issue.getProperty(propertyOf(prototype)) as T?

    open fun setValue(issue: Entity, prototype: Entity, value: T?) {
        if (value == null) issue.deleteProperty(propertyOf(prototype))
        else issue.setProperty(propertyOf(prototype), value as Comparable<*>)
    }

    open fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean =
            value == null || getValueClass().isInstance(value)

    open fun getValueRenderer(nullValueText: String): FieldValueRenderer<T> = object : FieldValueRenderer<T>(nullValueText) {
        override fun renderValue(value: T, level: DetalizationLevel): String = value?.toString() ?: this.nullValueText
    }

    fun createStringFromValue(value: T): String = getValueRenderer("").getPresentation(value)

    open fun getFieldWrapper(i: IssueContainer, field: Entity): StringBasedFieldWrapper<T> = StringBasedFieldWrapper(i, field, this)

    open fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: T?): Iterable<Entity> =
            issues.filter { getValue(it, prototype) == value }

    open fun filterIssuesRange(issues: Iterable<Entity>, left: T, right: T, prototype: Entity): Iterable<Entity> =
            issues.filter { matchesRange(it, left, right, prototype) }

    @Suppress("UNCHECKED_CAST")
    open fun matchesRange(issue: Entity, left: T, right: T, prototype: Entity): Boolean {
        val value = getValue(issue, prototype) as Comparable<Any>? ?: return false
        return value >= left as Any && value <= right as Any
    }

    /** Ascending unless [asc] is false; issues without a value last. */
    @Suppress("UNCHECKED_CAST")
    open fun sort(issues: Iterable<Entity>, asc: Boolean?, prototype: Entity): Iterable<Entity> {
        val byValue = compareBy<Entity, Comparable<Any>?>(nullsLast()) { getValue(it, prototype) as Comparable<Any>? }
        return issues.sortedWith(if (asc == false) byValue.reversed() else byValue)
    }

    open fun getProjectFieldType(): String = "SimpleProjectCustomField"

    override fun createProjectCustomField(project: Entity, prototype: Entity): Entity =
            XdSimpleProjectCustomField.new { init(prototype.toXd(), project.toXd()) }.entity

    /** The installer of the query keywords of this type's fields; none by default. */
    open fun createInstaller(): CustomFieldKeyWordInstaller<*>? = null

    open fun install() {
        createInstaller()?.install()
    }

    /** The query field of this type's prototype when there is only one. */
    val aloneCustomField: IField?
        get() = XdCustomFieldPrototype.all().asSequence().filter { it.entity.getProperty("fieldType") == name }
                .singleOrNull()?.let { createInstaller()?.toField(it) }
}
