/*
 * Fixed set of seven game list filter values, with no behavior of their own.
 */
package app.zentevan.livme

enum class GameFilter{
    new_,
    play,
    active,
    history,
    author,
    another_user_author,
    another_user
}
