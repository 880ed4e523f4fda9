package net.midemex.ui.completed

import android.content.Intent
import android.os.Bundle
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.RidesModel
import net.midemex.ui.base.RidesListActivity
import net.midemex.util.Constants

/**
 * The user's finished rides of this month; a ride ordered again answers 62 with its id.
 */
class CompletedActivity : RidesListActivity(R.string.completed_rides), CompletedMvpView {

    private lateinit var presenter: CompletedPresenter<CompletedMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MvpApp
        presenter = CompletedPresenter(app.dataManager, app.configService)
        presenter.onAttach(this)
        presenter.getCompletedRides(this)
    }

    // The main screen reads the ride's details again with the ride's status as stSituacao
    fun reorderRide(ride: RidesModel) {
        // idRide goes back as text here, while CancelActivity sends it as an Int, so the reader
        // must use getStringExtra.
        setResult(Constants.RESULT_REORDER_RIDE_CODE, Intent().putExtra("idRide", ride.cdCorrida.toString()).putExtra("archive", ride.dsStatus))
        finish()
    }
}
