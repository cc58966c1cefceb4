/*
 * Mutable pair of a numeric error code and its description.
 */
package nexus.core.util

class ErrorCode(var code: Int, var description: String)
