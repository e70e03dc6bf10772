/*
 * Holds a media item's uuid together with its author's uuid.
 */
package app.zentevan.livme

data class Media(
    var author_uuid: String,
    var uuid: String
)
