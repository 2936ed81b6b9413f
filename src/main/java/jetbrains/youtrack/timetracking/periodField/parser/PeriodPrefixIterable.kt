/*
 * Supplies the parser's prefix tree for period values, reporting zero nodes and returning a new
 * PeriodPrefixIterator on each call.
 */
package jetbrains.youtrack.timetracking.periodField.parser

import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator

open class PeriodPrefixIterable : PrefixIterable<PeriodFieldValue> {
    override fun getNodesCount(): Int {
        return 0
    }

    override fun prefixIterator(): PrefixIterator<PeriodFieldValue> {
        return PeriodPrefixIterator()
    }
}
