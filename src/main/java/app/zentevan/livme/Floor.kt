/*
 * Floor record with optional name and count, plus an apartments list starting empty.
 */
package app.zentevan.livme

data class Floor (var name: String? = null, var count : Int? = null,
    var apartments: ArrayList<Apartment> = ArrayList()) {
}
