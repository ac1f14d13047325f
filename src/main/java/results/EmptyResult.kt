/*
 * A marker interface with no members.
 */
package results

interface EmptyResult
