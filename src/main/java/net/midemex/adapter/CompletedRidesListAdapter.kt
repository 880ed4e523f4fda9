package net.midemex.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.midemex.databinding.ListItemCompletedRideBinding
import net.midemex.model.RidesModel
import net.midemex.service.ConfigService

/**
 * Rows of the completed rides with their value; a tap on the row runs onClick, the reorder button
 * onReorder.
 */
class CompletedRidesListAdapter(
    private val configService: ConfigService,
    private val rides: List<RidesModel>,
    private val onReorder: (RidesModel) -> Unit,
    private val onClick: (RidesModel) -> Unit
) : RecyclerView.Adapter<CompletedRidesListAdapter.ViewHolder>() {

    class ViewHolder(val binding: ListItemCompletedRideBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemCompletedRideBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ride = rides[position]
        val binding = holder.binding
        val currency = configService.getConfigWithName("moeda_padrao") ?: "R$"

        binding.textDate.text = ride.dtCorrida
        binding.textValue.text = if (ride.vlCorrida.isNullOrEmpty()) "" else "$currency ${ride.vlCorrida}"
        binding.textStatus.text = ride.dsStatus
        showRideAddresses(binding.textOrigin, binding.textDestination, ride.dsEnderecoOrigem, ride.dsEnderecoDestino)

        binding.btnReorder.setOnClickListener { onReorder(ride) }
        binding.root.setOnClickListener { onClick(ride) }
    }

    override fun getItemCount(): Int = rides.size
}
