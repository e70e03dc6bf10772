/*
 * Wraps a response payload with a status defaulting to 200 and an optional error.
 */
package app.zentevan.livme

data class Resp<T>(
    val status: Int = 200,
    val data: T,
    val error: String? = null
)
