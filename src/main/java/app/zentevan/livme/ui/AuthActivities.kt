/*
 * Joins messages one per line without a trailing newline: ["a", "b"] becomes "a\nb", and an empty
 * list gives "".
 */
package app.zentevan.livme.ui

fun buildMessage(messages: List<String>): String {
    val builder = StringBuilder()
    for (message in messages) {
        builder.append(message)
        builder.append("\n")
    }
    if (builder.isNotEmpty()) {
        builder.deleteCharAt(builder.lastIndexOf("\n"))
    }

    return builder.toString()
}
