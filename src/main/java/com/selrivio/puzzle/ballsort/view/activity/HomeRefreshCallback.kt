package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.model.Callback

/** Callback that refreshes HomeActivity when called. */
class HomeRefreshCallback(
    private val activity: HomeActivity
) : Callback {

    /**
     * Any params are ignored; every call refreshes the home screen.
     */
    override fun call(vararg params: Any) {
        activity.refreshHome()
    }
}
