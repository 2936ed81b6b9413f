package jetbrains.youtrack.timetracking.parser

import java.util.Locale
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.mapDistinct

/**
 * A search field over the issues' work items: a value selects work items, and an issue matches when
 * it has such an item in a project where time tracking is on and the searcher may read work items.
 */
abstract class BaseWorkItemField : IField {

    /** The message key of the field's name in queries. */
    abstract val l10nKey: String

    /** The prefix trees whose values this field takes. */
    abstract val treeKeys: Iterable<String>

    abstract val ordinal: Int

    open val aliasFlags: Array<AliasFlag>
        get() = arrayOf(AliasFlag.PRESENTATION)

    fun getAliases(locale: Locale): Iterable<FieldAlias> =
        listOf(FieldAlias(localizer.getMsgInLocale(l10nKey, locale), *aliasFlags))

    abstract fun matchesValueType(value: IFieldValue<*>): Boolean

    /** The work items the value selects, in every project. */
    abstract fun getWorkItems(value: IFieldValue<*>): XdQuery<XdIssueWorkItem>

    open fun getFieldValuesComparator(): Comparator<IFieldValue<Any>> = compareBy { it.presentation }

    override fun filter(value: IFieldValue<*>, context: IContext?, me: Entity): Iterable<Entity>? {
        // Null rather than empty for a value of another type, so this field takes no part in that
        // filter.
        return if (matchesValueType(value)) getIssuesForWorkItems(getWorkItems(value), me).entityIterable else null
    }

    /**
     * The enabled settings of the given projects (of all projects when none are given).
     */
    protected fun getEnabledTimeTrackingsForProjects(projects: Collection<Entity>?): XdQuery<XdTimeTrackingSettings> {
        // Filtered in memory over all settings; null projects means no restriction, while an empty
        // collection matches nothing.
        return XdTimeTrackingSettings.all().asSequence()
            .filter { it.enabled && (projects == null || it.project.entity in projects) }
            .asQuery(XdTimeTrackingSettings)
    }

    protected fun canSearchInProject(project: XdProject, me: Entity): Boolean {
        // Tracking must be on in the project and the user needs READ_WORK_ITEM there; either
        // failing excludes the project.
        return project.timeTrackingSettings.enabled && me.toXd<XdUser>().hasPermissionInProject(Permission.READ_WORK_ITEM, project)
    }

    protected fun getProjectsWithTimeTracking(me: Entity): List<XdProject> {
        // One entry per enabled settings entity, kept only where me may search work items.
        return XdTimeTrackingSettings.all().asSequence()
            .filter { it.enabled }
            .map { it.project }
            .filter { canSearchInProject(it, me) }
            .toList()
    }

    /**
     * The issues of the work items, less those in projects where the searcher can't search them.
     */
    protected fun getIssuesForWorkItems(workItems: XdQuery<XdIssueWorkItem>, me: Entity): XdQuery<XdIssue> {
        // mapDistinct yields each issue once even when many of its items match; the permission
        // check then runs in memory, once per issue.
        return workItems.mapDistinct { it.issue }
            .asSequence()
            .filter { canSearchInProject(it.project, me) }
            .asQuery(XdIssue)
    }
}
