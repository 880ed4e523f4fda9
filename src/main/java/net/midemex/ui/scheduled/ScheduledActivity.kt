package net.midemex.ui.scheduled

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRecycleviewBinding

/**
 * The user's scheduled rides; a ride followed from its details answers 13 with its id.
 */
class ScheduledActivity : AppCompatActivity(), ScheduledMvpView {

    lateinit var binding: ActivityRecycleviewBinding
    private lateinit var presenter: ScheduledPresenter<ScheduledMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecycleviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.scheduled_rides)
        // This list has no sorting
        binding.appbar.visibility = View.GONE

        val app = application as MvpApp
        presenter = ScheduledPresenter(app.dataManager, app.configService)
        presenter.onAttach(this)
        presenter.getScheduledRides(this)
    }

    fun updateListItensCount(qty: Int) = runOnUiThread {
        binding.listFooter.updateTotalItens(qty.toString())
        binding.listFooter.visibility = if (qty == 0) View.GONE else View.VISIBLE
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The details screen (request 14) answers 13 to follow the ride on the main screen
        if (requestCode == 14 && resultCode == 13) {
            setResult(13, data)
            finish()
        }
    }
}
