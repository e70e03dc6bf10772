/*
 * Serializable win, like and play counters carried in User.statistic.
 */
package app.zentevan.livme

import java.io.Serializable

class UserStats(
    var count_win: Int,
    var count_likes: Int,
    var count_plays: Int
) : Serializable
