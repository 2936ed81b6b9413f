/*
 * Registers the localized aliases of four work item fields (type, author, date and WorkItemField)
 * in the prefix tree under the "CATEGORY" key. install uses the server locale. toLocale removes
 * the entries for the old locale before adding those for the new one, so aliases of both languages
 * never stay side by side. Each alias is split into words, and every word becomes a key for a
 * WorkItemNode that carries the field, the alias and the word's Int.
 */
package jetbrains.youtrack.timetracking.parser

import java.util.Locale

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller

import org.springframework.stereotype.Service

@Service
class WorkItemsFieldsInstaller : PrefixTreeInstaller<BaseWorkItemField, BaseFieldNode>("CATEGORY"), IPrefixTreeInstaller, ITranslator {

    override fun install() {
        install(localizer.serverLocale)
    }

    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        uninstall(fromLocale)
        install(toLocale)
    }

    private fun install(locale: Locale) {
        // An alias of two words yields two keys, both pointing to nodes for the same field and
        // alias but with different Ints.
        getWorkItemFields().forEach { field ->
            field.getAliases(locale).forEach { alias ->
                PrefixTreeInstaller.splitWords(alias.alias, 0).forEach { k ->
                    add(treeKey, k.first, WorkItemNode(field, alias, k.second))
                }
            }
        }
    }

    private fun uninstall(locale: Locale) {
        val aliases: MutableList<FieldAlias> = mutableListOf()
        getWorkItemFields().forEach { field ->
            aliases.addAll(field.getAliases(locale))
        }
        // The predicate removes only WorkItemNode entries under a word, so entries that other
        // installers put under the same key survive.
        aliases.forEach { alias ->
            PrefixTreeInstaller.splitWords(alias.alias, 0).forEach { k -> remove(treeKey, k.first) { pred -> pred is WorkItemNode } }
        }
    }

    override fun getOrdinal(): Int = 100

    private fun getWorkItemFields(): Iterable<BaseWorkItemField> {
        // New field instances are built on each call, so install and uninstall see the same four
        // fields and aliases for a given locale.
        return listOf<BaseWorkItemField>(WorkItemTypeField(), WorkItemAuthorField(), WorkItemDateField(), WorkItemField())
    }
}
