/*
 * Serializable charge record whose info property returns the Russian text when the default locale
 * language is ru, otherwise the English one.
 */
package app.zentevan.livme

import java.io.Serializable
import java.util.Locale

data class Charge (
    var count: Int,
    var user_uuid: String,
    var info_ru: String,
    var info_en: String) : Serializable{
    val info: String
        get() {
            val lang = Locale.getDefault().language
            return if (lang.toLowerCase() == "ru") info_ru else info_en
        }
}
