/*
 * Mutable building record of address, sections, report settings and sync times; every field has a
 * default, so a bare Building() can be built.
 */
package app.zentevan.livme

import java.util.ArrayList

/**
 * Each instance gets its own new sections list, not a shared one.
 */
data class Building(
    var address: String? = null,
    var deviceCount: Long? = null,
    var sections: ArrayList<Section> = ArrayList(),
    var deadline: Long? = null,
    var status: String? = null,
    var allowNumbers: Boolean = false,
    var preset: Boolean = false,
    var reportMode: String = "",
    var reportDate: Int? = null,
    var lastSync: Long? = null,
    var doneCount: Int = 0,
    var checkDate: Long? = null,
    var korpus: String? = null,
    var stamp: String? = null,
    var passport: Int = 0,
    var archive: Boolean? = null
)
