/*
 * Shared timestamp formatter with no zone or milliseconds, using the default time zone.
 */
package app.zentevan.livme

import java.text.SimpleDateFormat

val timeStamper = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
