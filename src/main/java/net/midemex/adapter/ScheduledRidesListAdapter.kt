package net.midemex.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.midemex.R
import net.midemex.databinding.ListItemRideBinding
import net.midemex.model.RidesModel

/**
 * Rows of the user's scheduled rides; a tap on the row runs onClick.
 */
class ScheduledRidesListAdapter(
    private val rides: List<RidesModel>,
    private val activity: Activity,
    private val onClick: (RidesModel) -> Unit,
    onSecond: (RidesModel) -> Unit,
    onThird: (RidesModel) -> Unit
) : RecyclerView.Adapter<ScheduledRidesListAdapter.ViewHolder>() {

    class ViewHolder(val binding: ListItemRideBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemRideBinding.inflate(activity.layoutInflater, parent, false)
        binding.layoutButtons.visibility = View.GONE
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ride = rides[position]
        val binding = holder.binding
        binding.textDate.text = ride.dtCorrida
        binding.textStatus.text = ride.dsStatus
        binding.textOrigin.text = "${activity.getString(R.string.initial)}: ${ride.dsEnderecoOrigem}"
        binding.textDestination.text = "${activity.getString(R.string.destination)}: ${ride.dsEnderecoDestino}"
        binding.textDestination.visibility =
            if (ride.dsEnderecoDestino.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.root.setOnClickListener { onClick(ride) }
    }

    override fun getItemCount(): Int = rides.size
}
