/*
 * Describes one notification and its keyed actions. getTime drops everything from the first dot of
 * created before parsing, and isToday is false when parsing yields null.
 */
package app.zentevan.livme

import android.text.format.DateUtils

import java.util.Date

data class Notification(
    var uuid: String,
    var created: String,
    var viewed: Boolean,
    var content: String?,
    var mainAction: String?,
    var actions: HashMap<String, NotificationData>
) {
    fun getTime(): Date? {
        val stamp = created.split(".")[0]
        return timeStamper.parse(stamp)
    }

    fun isToday(): Boolean {
        return getTime()?.let { DateUtils.isToday(it.getTime()) } ?: false
    }
}
