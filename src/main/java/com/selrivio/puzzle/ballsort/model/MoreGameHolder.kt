/*
 * Mutable holder for one listed game: an integer id, a package name, and nullable text and link
 * fields.
 */
package com.selrivio.puzzle.ballsort.model

class MoreGameHolder {
    var id = 0
    var packageName: String? = null
    var title:String? = null
    var titleV2:String? = null
    var desc:String? = null
    var descV2:String? = null
    var cta:String? = null
    var url:String? = null
}
