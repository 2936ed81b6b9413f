// Stand-in of the host's API: keeps a tree of keywords of entities (e.g. their names) in step with the store.
package jetbrains.charisma.parser

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.parser.IFieldValue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

abstract class XdEntityKeywordInstaller<T : XdEntity, V : IFieldValue<*>>(treeKey: String) :
    PrefixTreeInstaller<T, V>(treeKey), XdEntityListener<T> {

    abstract fun requiresUpdate(old: T, current: T): Boolean

    /** Picks the tree's values of the entity; null: the values whose field value is the entity. */
    abstract fun createParamPredicate(expected: T): IPredicate<V>?

    abstract fun createFieldValue(entity: T, matchingStart: Int): V

    /** The keys of the entity, each with its offset in the entity's keyword. */
    abstract fun getKey(entity: T): Iterable<Pair<String, Int>>

    fun add(entity: T) {
        getKey(entity).forEach { (key, start) -> add(treeKey, key, createFieldValue(entity, start)) }
    }

    fun remove(entity: T) {
        val predicate = createParamPredicate(entity) ?: IPredicate<V> { it.fieldValue == entity }
        @Suppress("UNCHECKED_CAST")
        (prefixTrees.getTree(treeKey) as? PrefixTree)?.removeAll { predicate.matches(it as V) }
    }

    override fun addedSync(added: T) = add(added)

    override fun updatedSync(old: T, current: T) {
        if (requiresUpdate(old, current)) {
            remove(current)
            add(current)
        }
    }

    override fun removedSync(removed: T) = remove(removed)
}
