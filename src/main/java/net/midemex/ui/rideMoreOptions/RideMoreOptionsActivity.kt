package net.midemex.ui.rideMoreOptions

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRideMoreOptionsBinding

/**
 * The options of the ride being followed that the main screen's menu also offers: its details,
 * the chat with the driver and sharing its link.
 */
class RideMoreOptionsActivity : AppCompatActivity() {

    lateinit var binding: ActivityRideMoreOptionsBinding

    companion object {
        const val EXTRA_RIDE_ID = "rideId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRideMoreOptionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.more_options)

        val solicitationService = (application as MvpApp).solicitationService
        // EXTRA_RIDE_ID is the ride the solicitation service follows, which these options act on
        binding.btnDetails.setOnClickListener { solicitationService.openInfo(this) }
        binding.btnChat.setOnClickListener { solicitationService.openChat(this) }

        val link = solicitationService.rideInfo.dsCompartilharLinkDiretoEmAndamento
        binding.btnShare.visibility = if (link.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.btnShare.setOnClickListener { solicitationService.shareRide(this, link) }
    }
}
