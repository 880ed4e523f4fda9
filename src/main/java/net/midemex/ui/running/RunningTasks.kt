package net.midemex.ui.running

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midemex.util.Utils

/**
 * Shows the loading state of the running-rides list; runs on the main thread.
 */
fun loadRunningRidesOnMain(presenter: RunningPresenter<*>) {
    Utils.waiting(presenter.mActivity.window.decorView)
}

/**
 * Called from an IO coroutine when the list request fails, so it moves to the main thread before
 * showing the no-data state.
 */
suspend fun notifyRidesFailure(presenter: RunningPresenter<*>) {
    withContext(Dispatchers.Main) {
        Utils.noData(presenter.mActivity)
    }
}
