/*
 * Names of 127 characters or fewer pass unchanged; longer ones lose their tail.
 */
package sections

object SectionNames {
    /** A trace section name cut to the 127 characters that Trace takes. */
    @JvmStatic
    fun format(name: String): String = if (name.length <= 127) name else name.substring(0, 127)
}
