package net.midemex.ui.completed

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRecycleviewBinding
import net.midemex.model.RidesModel

/**
 * The user's finished rides of this month; a ride ordered again answers 62 with its id.
 */
class CompletedActivity : AppCompatActivity(), CompletedMvpView {

    lateinit var binding: ActivityRecycleviewBinding
    private lateinit var presenter: CompletedPresenter<CompletedMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecycleviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.completed_rides)
        // This list has no sorting
        binding.appbar.visibility = View.GONE

        val app = application as MvpApp
        presenter = CompletedPresenter(app.dataManager, app.configService)
        presenter.onAttach(this)
        presenter.getCompletedRides(this)
    }

    fun updateListItensCount(qty: Int) = runOnUiThread {
        binding.listFooter.updateTotalItens(qty.toString())
        binding.listFooter.visibility = if (qty == 0) View.GONE else View.VISIBLE
    }

    // The main screen reads the ride's details again with the ride's status as stSituacao
    fun reorderRide(ride: RidesModel) {
        setResult(62, Intent().putExtra("idRide", ride.cdCorrida.toString()).putExtra("archive", ride.dsStatus))
        finish()
    }
}
