/*
 * Holds a game field uuid with coordinates; mapImage builds that field's image URL.
 */
package app.zentevan.livme

data class MapInfo(
    var gamefield_uuid:String,
    var x:Int,
    var y:Int
){
    fun mapImage():String{
        return System.getProperty("livme.backend", "https://api.example:443") + "/livme/game_field_image/?uuid=" + gamefield_uuid
    }
}
