/*
 * Eight states that Game.status derives from phase, participation, votes and guess.
 */
package app.zentevan.livme

enum class GameStatus{
    ANSWER,
    ANSWERED,
    VOTING,
    VOTED,
    GUEST,
    GUESSED,
    FREEZED,
    RESULTS,
}
