/*
 * Serializable user record with helpers that derive a phone number and avatar URLs. Identity is
 * the uuid alone, so equality and hashing ignore every other field.
 */
package app.zentevan.livme

import java.io.Serializable

class User(
    var uuid: String, var nickname: String,
    var name: String?, var surname: String?,
    var raiting: Int,
    var avatar_photo: String,
    var avatar: String,
    var wallet: Int,
    var statistic: UserStats?,
    var token: String? = null, var email: String? = null, var phone: String? = null,
    var friends: List<String> = arrayListOf(),
    var sn: List<SN> = arrayListOf()
) : Serializable {

    /**
     * Prefers the sn_id of the first entry named phone, then the first non-null sn_phone, else
     * empty; e.g. entries (phone, 555, null) and (x, 1, 777) give 555.
     */
    val userPhone: String
        get() = sn.find { it.sn_name == "phone" }?.sn_id ?:
        sn.firstOrNull { it.sn_phone != null }?.sn_phone ?: ""

    /**
     * Uses the same livme.backend property and default as Rest.BASE_URL; avatar_photo is put into
     * the query without escaping.
     */
    fun avatar(): String {
        return System.getProperty("livme.backend", "https://backend.example:443") + "/livme/media/?uuid=$avatar_photo"
    }

    fun gameAvatar(): String {
        return System.getProperty("livme.backend", "https://backend.example:443") + "/livme/avatar/?uuid=$avatar"
    }

    /**
     * Checks the exact runtime class and the uuid only, so two copies with different nicknames are
     * equal, and a subclass instance never equals a User.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as User
        if (uuid != other.uuid) return false
        return true
    }

    /**
     * Kept in step with equals so that User works as a HashSet or HashMap key.
     */
    override fun hashCode(): Int {
        return uuid.hashCode()
    }

}
