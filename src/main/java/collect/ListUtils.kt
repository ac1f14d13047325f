/*
 * Gives Java callers a static last-element lookup; an empty list makes the index -1 throw.
 */
package collect

typealias ListPrimitive = List<*>

object ListUtils {
    /** The last element of a non-empty list. */
    @JvmStatic
    fun last(list: List<*>): Any? = list[list.size - 1]
}
