package net.midemex.ui.running

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRecycleviewBinding

/**
 * The user's rides under way; choosing one answers 13 with its id, which the main screen follows.
 */
class RunningActivity : AppCompatActivity(), RunningMvpView {

    lateinit var binding: ActivityRecycleviewBinding
    private lateinit var presenter: RunningPresenter<RunningMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecycleviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.rides)
        // This list has no sorting
        binding.appbar.visibility = View.GONE

        val app = application as MvpApp
        presenter = RunningPresenter(app.dataManager, app.configService)
        presenter.onAttach(this)
        presenter.getRunningRides(this)
    }

    // The presenter also calls this from its IO coroutine
    fun updateListItensCount(qty: Int) = runOnUiThread {
        binding.listFooter.updateTotalItens(qty.toString())
        binding.listFooter.visibility = if (qty == 0) View.GONE else View.VISIBLE
    }

    override fun closeRunnig(msg: String, idRide: Int) {
        setResult(13, Intent().putExtra("idRide", idRide.toString()))
        finish()
    }
}
