/*
 * Serializable association entry whose equality rests on uuid alone, with a helper that builds its
 * media URL from the backend property and the current login.
 */
package app.zentevan.livme

import app.zentevan.livme.data.AuthManager
import java.io.Serializable

data class Association(var uuid: String,var text: String?,var isMy: Boolean,var isMyVote: Boolean,var user_uuid: String?,var coins: Int?) :
    Serializable {
    /**
     * Throws NullPointerException unless AuthManager has both a user id and a token.
     */
    fun image() = System.getProperty("livme.backend", "https://api.example:443") + "/livme/media/?uuid=${uuid}&user_uuid=${AuthManager.userId!!}&token=${AuthManager.token!!}"

    /**
     * Entries sharing a uuid count as equal even when text, votes or coins differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other is Association) {
            if (uuid == other.uuid)
                return true
        }
        return false
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
