/*
 * Purchase record whose parameters all have defaults, so Kotlin also emits a no-argument
 * constructor, which Firestore object mapping needs; upSyncPending carries Firestore's @Exclude
 * annotation.
 */
package com.selrivio.puzzle.ballsort.model

import com.google.firebase.firestore.Exclude

class UserPurchase(
    var skuId: String = "",
    var orderId: String = "",
    var userId: String? = null,
    var purchaseToken: String = "",
    var purchaseTime: Long = 0,
    var purchaseState: Int = 0,
    var isAcknowledged: Boolean = false,
    var autoRenewing: Boolean = false,
    var productUnit: Long = 0,
    @Exclude var upSyncPending: Boolean = false
) {

}
