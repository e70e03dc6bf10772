/*
 * Serializable guess result; Game.status treats its presence in a finished game as GUESSED.
 */
package app.zentevan.livme

import java.io.Serializable

data class Guessed(
    var coins:Int,
    var win:Boolean,
    var answer_uuid:String?
) : Serializable
