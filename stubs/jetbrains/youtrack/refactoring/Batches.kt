// Stand-in of the host's API: running a migration over many entities, flushing after each batch.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.core.legacy.flush
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

const val BATCH_SIZE = 100

/** Calls [block] on each of the items (read once, before the first call), flushing every [BATCH_SIZE]; logs [message] with the count. */
fun <T> Iterable<T>.processInBatches(message: String, block: (T) -> Unit) {
    var count = 0
    for (item in toList()) {
        block(item)
        if (++count % BATCH_SIZE == 0) {
            flush()
            logger.info { String.format(message, count) }
        }
    }
    flush()
    logger.info { String.format(message, count) }
}

fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, block: (T) -> Unit) =
    asSequence().asIterable().processInBatches(message, block)

@JvmName("processQueryInBatches")
fun <T : XdEntity> processInBatches(items: XdQuery<T>, message: String, block: (T) -> Unit) =
    items.processInBatches(message, block)

/**
 * For a query that [block] makes its items leave: takes the first [BATCH_SIZE] items again and again, flushing
 * after each batch, until none is left (or the same items come back, so it cannot run forever).
 */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(message: String, block: (T) -> Unit) {
    var count = 0
    val seen = HashSet<T>()
    while (true) {
        val batch = asSequence().filter { it !in seen }.take(BATCH_SIZE).toList()
        if (batch.isEmpty()) break
        batch.forEach {
            block(it)
            seen += it
        }
        count += batch.size
        flush()
        logger.info { String.format(message, count) }
    }
}
