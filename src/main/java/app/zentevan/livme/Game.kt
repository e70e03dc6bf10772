/*
 * Serializable game record holding server fields, with methods that work out what the signed-in
 * user sees. Identity comes from AuthManager.userId. amIPlayer checks that id against the players
 * list and the author. status combines that check with phase, guess and answer votes to choose a
 * GameStatus. image, answer_image and placeholder build the visuals from the raw type, media uuids
 * and header.
 */
package app.zentevan.livme

import app.zentevan.livme.data.AuthManager
import java.io.Serializable
import java.net.URLEncoder

data class Game (
    var uuid:String,
    var count_players:Int,
    var tag:String,
    var header:String,
    private var game_type:String,
    var phase:String,
    var created:String?,
    private var author_media:String,
    var author:User?,
    var likes:ArrayList<String> = ArrayList(),
    var answers:List<Association>?,
    var players:List<User>?,
    var guess: Guessed?,
    var charges:List<Charge>,
    var share_link:String?,
    var user_answer_uuid:String?,
    var my_answer:String?,
    var votes:List<Vote> = ArrayList()
) : Serializable {

    fun isLiked():Boolean{
        return if(AuthManager.isAuth()){
            // The userId non-null assertion relies on isAuth having returned true; an
            // unauthenticated user never counts as having liked.
            return likes.contains(AuthManager.userId!!)
        }else{
            false
        }
    }

    fun type():GameType{
        // Only the exact string "media" gives MEDIA; any other or unknown value falls back to
        // PHRASE.
        return when(game_type){
            "media"->{
                GameType.MEDIA
            }
            else->{
                GameType.PHRASE
            }
        }
    }

    /**
     * True when the current user id matches any player's uuid or the author's uuid; a null players
     * list or null author is simply skipped.
     */
    fun amIPlayer():Boolean{
        var isPlayer = false
        players?.let{
            for(player in it){
                if(player.uuid == AuthManager.userId){
                    isPlayer = true
                    break
                }
            }
        }
        author?.let{
            if(it.uuid == AuthManager.userId){
                isPlayer = true
            }
        }
        return isPlayer
    }

    fun status():GameStatus{
        // Checks run in order: finish, then voting, then any other phase value, which is treated
        // as the answering stage.
        if(phase=="finish" && amIPlayer()){
            return GameStatus.RESULTS
        }else if(phase=="finish"){
            return if(guess==null) {
                GameStatus.GUEST
            }else{
                GameStatus.GUESSED
            }
        }else if(phase=="voting" && amIPlayer()){
            // A participant counts as having voted if any answer is flagged as their vote; a null
            // or unflagged list gives VOTING.
            answers?.let{
                for(answer in it){
                    if(answer.isMyVote){
                        return GameStatus.VOTED
                    }
                }
            }
            return GameStatus.VOTING
        }else if(phase=="voting"){
            return GameStatus.FREEZED
        }else{
            if(amIPlayer()){
                return GameStatus.ANSWERED
            }else{
                return GameStatus.ANSWER
            }
        }
    }
    fun image():String{
        return when(game_type){
            "media"->{
                System.getProperty("livme.backend", "https://api.example:443") + "/livme/media/?uuid=" + author_media
            }
            else->{
                "https://dummyimage.com/1024x1024/000/fff&text=" + URLEncoder.encode(header)
            }
        }
    }
    fun answer_image():String{
        // Requires a signed-in user: userId and token are asserted non-null and throw if either is
        // missing.
        return System.getProperty("livme.backend", "https://api.example:443") + "/livme/media/?uuid=" + user_answer_uuid  + "&user_uuid="  + AuthManager.userId!! + "&token=" + AuthManager.token!!
    }

    /**
     * Sums the header's character codes and takes the remainder by 4, so the same header always
     * gets the same drawable; for example "AB" gives 4+65+66=135, remainder 3, placeholder_4.
     */
    fun placeholder():Int{
        var index:Int = 4
        for(letter in header){
            index += letter.code
        }
        return when(index%4){
            1-> R.drawable.placeholder_2
            2-> R.drawable.placeholder_3
            3-> R.drawable.placeholder_4
            else-> R.drawable.placeholder_1
        }
    }

    fun my_answer():String{
        // An explicit my_answer wins; otherwise the text of the answer whose uuid equals
        // user_answer_uuid is used, or an empty string when none matches.
        if(my_answer!=null) return my_answer!!
        val answer = answers?.firstOrNull {
            it.uuid == user_answer_uuid
        }
        return answer?.text ?: ""
    }
}
