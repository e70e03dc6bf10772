package app.zentevan.livme

import java.io.Serializable

/**
 * One vote of a game; user_uuid is the voter and may be missing.
 */
data class Vote(
    var user_uuid: String?
) : Serializable
