/*
 * Pairs an optional Gson tree-map payload with its game or user type.
 */
package app.zentevan.livme

import com.google.gson.internal.LinkedTreeMap

data class NotificationData(var data: LinkedTreeMap<String, Any>?, var type: NotificationDataType)
