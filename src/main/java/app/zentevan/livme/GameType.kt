/*
 * The two game kinds Game.type returns from its raw type string.
 */
package app.zentevan.livme

enum class GameType{
    MEDIA,
    PHRASE
}
