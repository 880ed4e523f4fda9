package net.midemex.ui.cancel

import android.app.Dialog
import net.midemex.ui.base.statusCallback
import net.midemex.util.Utils

/**
 * Shows the loading state of the reasons list; runs on the main thread.
 */
fun cancelOptionsBlock(presenter: CancelPresenter<*>) {
    // Covers the whole window of the presenter's activity, not only the list.
    Utils.waiting(presenter.mActivity.window.decorView)
}

/**
 * Answer of corridaTrocaStatus: a cancelled ride closes the screen with result 35 and the ride id,
 * anything else keeps it open with the server's message.
 */
fun cancelRideCallback(
    progressDialog: Dialog,
    activity: CancelActivity,
    presenter: CancelPresenter<*>,
    idRide: Int
) = statusCallback(progressDialog, activity, { it.corridaTrocaStatusResponse?.corridaTrocaStatusResult }) {
    // Closing passes an empty message. The caller gets only the ride id.
    activity.closeRunnig("", idRide)
}
