/*
 * Maintains a prefix tree of work item type names so query parsing can match them as keywords.
 * install registers a fresh tree, adds each stored XdWorkItemType through the inherited add, then
 * installs the companion empty-type installer. After construction, listen registers this object as
 * a listener on XdWorkItemType, and requiresUpdate limits the updates it reacts to. A locale
 * switch reinstalls only the empty-type installer's entries; the type-name entries are left as
 * they are.
 */
package jetbrains.youtrack.timetracking.parser

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Service

@Service
class WorkItemTypeInstaller : XdEntityKeywordInstaller<XdWorkItemType, WorkTypeFieldValue>("WORK_ITEM_TYPES"), IPrefixTreeInstaller, ITranslator {

    private val emptyInstaller = EmptyWorkTypeInstaller()

    override fun install() {
        // The empty tree is registered under treeKey first, and the adds below then fill it.
        prefixTrees.putTree(treeKey, PrefixTree(), TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, null)

        XdWorkItemType.all().asSequence().forEach { add(it) }
        emptyInstaller.install()
    }

    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        emptyInstaller.uninstall(fromLocale)
        emptyInstaller.install(toLocale)
    }

    override fun getOrdinal(): Int = 100

    override fun requiresUpdate(old: XdWorkItemType, current: XdWorkItemType): Boolean {
        // Only a change of name counts. Keys come from the name alone (see getKey), so other edits
        // leave the tree as it is.
        return old.hasChanges(XdWorkItemType::name)
    }

    override fun createParamPredicate(expected: XdWorkItemType): IPredicate<WorkTypeFieldValue>? {
        // Null means no parameter predicate is attached to the matched value.
        return null
    }

    override fun createFieldValue(entity: XdWorkItemType, matchingStart: Int): WorkTypeFieldValue {
        return WorkTypeFieldValue(entity)
    }

    override fun getKey(entity: XdWorkItemType): Iterable<Pair<String, Int>> {
        // Splits the name into words, starting at offset 0. Each pair is a string from the name
        // with its Int.
        return PrefixTreeInstaller.splitWords(entity.name, 0)
    }

    @PostConstruct
    fun listen() {
        XdWorkItemType.addListener(transientEntityStore, this)
    }
}
