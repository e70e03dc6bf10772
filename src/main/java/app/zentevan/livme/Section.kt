/*
 * Data class holding a name, a Floor list that defaults to empty, a count and an actual value.
 */
package app.zentevan.livme

data class Section(
    var name: String? = null,
    var floors: ArrayList<Floor> = arrayListOf(),
    var count: Int? = null,
    var actual: String? = null
)
