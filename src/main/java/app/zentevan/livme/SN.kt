/*
 * Serializable entry in User.sn, holding a nullable name, id and phone.
 */
package app.zentevan.livme

import java.io.Serializable

class SN(
    var sn_name: String?,
    var sn_id: String?,
    var sn_phone: String?
) : Serializable
