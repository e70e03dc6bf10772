/*
 * Wraps an avatar uuid and rebuilds its backend URL on every read.
 */
package app.zentevan.livme

data class AvatarOption(var uuid: String) {
    val url: String
        get() = System.getProperty("livme.backend", "https://api.example:443") + "/livme/avatar/?uuid=${uuid}"
}
