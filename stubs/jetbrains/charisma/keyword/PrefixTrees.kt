// Stand-in of the host's API: the parser's prefix trees, by key (bean "prefixTrees").
package jetbrains.charisma.keyword

import java.util.concurrent.ConcurrentHashMap
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.TreeKeyLocation

val prefixTrees: PrefixTrees get() = ServiceLocator.getBean("prefixTrees") as PrefixTrees

open class PrefixTrees {
    class Entry(
        val tree: PrefixIterable<*>,
        val keyLocation: TreeKeyLocation,
        val valueLocation: TreeKeyLocation,
        val comparator: Comparator<*>?
    )

    private val trees = ConcurrentHashMap<String, Entry>()

    /** Puts the tree under the key, replacing the one there. */
    fun putTree(key: String, tree: PrefixIterable<*>, keyLocation: TreeKeyLocation, valueLocation: TreeKeyLocation, comparator: Comparator<*>?) {
        trees[key] = Entry(tree, keyLocation, valueLocation, comparator)
    }

    fun getTree(key: String): PrefixIterable<*>? = trees[key]?.tree

    fun getEntry(key: String): Entry? = trees[key]
}
