/*
 * Kinds of entity a notification payload refers to: game or user.
 */
package app.zentevan.livme

enum class NotificationDataType {
    game,
    user
}
