package net.midemex.fragments

import android.content.Context
import android.widget.Toast
import net.midemex.R
import net.midemex.util.Utils

/**
 * Loading state and sort spinner of the others' schedules list, as the own-schedules list sets
 * them up; runs on the main thread.
 */
fun loadOnMain(fragment: ShareOthersScheduleFragment) {
    Utils.waiting(fragment.mView)
    Utils.prepareRides(fragment, false, true, R.id.spinnerCSort)
}

/**
 * The own-schedules request failed: tells the user and shows the no-data state.
 */
fun Context.handleFailure(fragment: ShareScheduleFragment) {
    Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show()
    Utils.noData(fragment.mView)
}

/**
 * The others' schedules request failed: shows the no-data state.
 */
fun handleScheduleFailure(fragment: ShareOthersScheduleFragment) {
    Utils.noData(fragment.mView)
}
