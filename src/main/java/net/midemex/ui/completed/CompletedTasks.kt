package net.midemex.ui.completed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midemex.util.Utils

/**
 * Shows the loading state of the completed-rides list; runs on the main thread.
 */
fun loadCompletedRides(presenter: CompletedPresenter<*>) {
    Utils.waiting(presenter.mActivity.window.decorView)
}

/**
 * Called from an IO coroutine when the list request fails, so it moves to the main thread before
 * showing the no-data state.
 */
suspend fun reportRidesFailure(presenter: CompletedPresenter<*>) {
    // Views may only be touched on the main thread; doing it from the IO coroutine throws.
    withContext(Dispatchers.Main) {
        Utils.noData(presenter.mActivity)
    }
}
