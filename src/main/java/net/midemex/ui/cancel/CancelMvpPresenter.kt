/*
 * Contract for the cancel presenter: it loads the reasons, then cancels the ride.
 */
package net.midemex.ui.cancel

import android.app.Activity

interface CancelMvpPresenter<V : CancelMvpView> {
    fun getCancelOptions(activity: Activity)
    fun cancelRide(activity: CancelActivity, idRide: Int, selectedId: Int)
}
