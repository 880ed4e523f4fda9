package net.midemex.ui.scheduled

import android.content.Intent
import android.os.Bundle
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.ui.base.RidesListActivity
import net.midemex.util.Constants

/**
 * The user's scheduled rides; a ride followed from its details answers 13 with its id.
 */
class ScheduledActivity : RidesListActivity(R.string.scheduled_rides), ScheduledMvpView {

    private lateinit var presenter: ScheduledPresenter<ScheduledMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MvpApp
        presenter = ScheduledPresenter(app.dataManager, app.configService)
        presenter.onAttach(this)
        presenter.getScheduledRides(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The details screen (request 14) answers 13 to follow the ride on the main screen
        if (requestCode == Constants.REQUEST_SCHEDULED_CODE && resultCode == Constants.RESULT_IN_PROGRESS_CODE) {
            setResult(Constants.RESULT_IN_PROGRESS_CODE, data)
            finish()
        }
    }
}
