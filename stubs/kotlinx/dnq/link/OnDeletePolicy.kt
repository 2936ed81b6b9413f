// Stand-in of the host's API: what happens to a link when one of its ends is deleted.
package kotlinx.dnq.link

/**
 * The library's policy also has per-type and per-entity failure variants; this stub has only
 * three.
 */
enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }
