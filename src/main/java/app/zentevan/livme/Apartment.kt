/*
 * Holds one apartment's fields; only floorArea lacks a default value.
 */
package app.zentevan.livme

data class Apartment(
    var name: String? = null,
    var policeName: String? = null,
    var position: String? = null,
    var radiatorsCount: Int? = null,
    var floorArea: String?
)
