/*
 * Shows the notifications layout; onInit does no setup of its own.
 */
package app.zentevan.livme.ui

import app.zentevan.livme.R

class NotificationsActivity(private val layId: Int = R.layout.activity_notifications) : BasicActivity()  {
    override fun getLayId(): Int = layId
    override fun onInit() {
    }
}
