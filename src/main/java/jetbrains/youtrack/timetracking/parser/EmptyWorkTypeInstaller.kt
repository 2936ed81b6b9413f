package jetbrains.youtrack.timetracking.parser

import java.util.Locale
import jetbrains.charisma.parser.DoNothingCommandExecutorFactory
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

/**
 * Puts the words of the localized "no type" name into the work item type tree, standing for the
 * work items without a type.
 */
internal class EmptyWorkTypeInstaller : PrefixTreeInstaller<XdWorkItemType, IFieldValue<*>>("WORK_ITEM_TYPES") {

    fun install() {
        // Uses the server locale only; other locales need install(locale).
        install(localizer.serverLocale)
    }

    fun install(locale: Locale) {
        val name = getNoTypeName(locale)
        // Each piece from splitWords gets its own entry carrying its offset (k.second), so typing
        // any word of the name finds the value.
        PrefixTreeInstaller.splitWords(name, 0).forEach { k ->
            add(treeKey, k.first, EmptyWorkTypeFieldValue(name, localizer.getMsgInLocale("WorkTypeFieldValue.work_item_type", locale), k.second))
        }
    }

    fun uninstall(locale: Locale) {
        // Only EmptyWorkTypeFieldValue entries under those keys go, so real types that share a
        // word stay.
        PrefixTreeInstaller.splitWords(getNoTypeName(locale), 0).forEach { k ->
            remove(treeKey, k.first) { value -> value is EmptyWorkTypeFieldValue }
        }
    }

    /**
     * install and uninstall must split the same text, so both read it here.
     */
    private fun getNoTypeName(locale: Locale) = localizer.getMsgInLocale("WorkItemType.No_type", locale)
}

/**
 * The "no type" value: it holds no work item type.
 */
internal class EmptyWorkTypeFieldValue(presentation: String, description: String, matchingStart: Int) :
    BaseFieldValue<XdWorkItemType?>(null, presentation, description, matchingStart), DoNothingCommandExecutorFactory
