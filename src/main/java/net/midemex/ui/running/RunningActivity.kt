package net.midemex.ui.running

import android.content.Intent
import android.os.Bundle
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.ui.base.RidesListActivity
import net.midemex.util.Constants

/**
 * The user's rides under way; choosing one answers 13 with its id, which the main screen follows.
 */
class RunningActivity : RidesListActivity(R.string.rides), RunningMvpView {

    private lateinit var presenter: RunningPresenter<RunningMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MvpApp
        presenter = RunningPresenter(app.dataManager, app.configService)
        presenter.onAttach(this)
        presenter.getRunningRides(this)
    }

    override fun closeRunnig(msg: String, idRide: Int) {
        setResult(Constants.RESULT_IN_PROGRESS_CODE, Intent().putExtra("idRide", idRide.toString()))
        finish()
    }
}
