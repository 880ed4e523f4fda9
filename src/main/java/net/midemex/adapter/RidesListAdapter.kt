package net.midemex.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.midemex.R
import net.midemex.databinding.ListItemRideBinding
import net.midemex.enums.RidesType
import net.midemex.model.RidesModel

/**
 * Ride rows of the running, scheduled and shared-schedule lists. A tap on the row runs onClick; the
 * shared list (SHARE) also offers the passengers (onSecond) and joining the ride (onThird).
 */
open class RidesListAdapter(
    private val rides: List<RidesModel>,
    private val activity: Activity,
    private val type: RidesType,
    modeRequestRide: String,
    private val onClick: (RidesModel) -> Unit,
    private val onSecond: (RidesModel) -> Unit,
    private val onThird: (RidesModel) -> Unit
) : RecyclerView.Adapter<RidesListAdapter.ViewHolder>() {

    class ViewHolder(val binding: ListItemRideBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemRideBinding.inflate(activity.layoutInflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ride = rides[position]
        val binding = holder.binding
        binding.textDate.text = ride.dtCorrida
        binding.textStatus.text = ride.dsStatus
        showRideAddresses(binding.textOrigin, binding.textDestination, ride.dsEnderecoOrigem, ride.dsEnderecoDestino)

        binding.layoutButtons.visibility = if (type == RidesType.SHARE) View.VISIBLE else View.GONE
        binding.btnPassengers.setOnClickListener { onSecond(ride) }
        binding.btnJoin.setOnClickListener { onThird(ride) }
        binding.root.setOnClickListener { onClick(ride) }
    }

    override fun getItemCount(): Int = rides.size
}

// The origin and destination lines of a ride; a ride without destination leaves its line out.
fun showRideAddresses(originView: TextView, destinationView: TextView, origin: String?, destination: String?) {
    val context = originView.context
    originView.text = "${context.getString(R.string.initial)}: $origin"
    destinationView.text = "${context.getString(R.string.destination)}: $destination"
    destinationView.visibility = if (destination.isNullOrEmpty()) View.GONE else View.VISIBLE
}
