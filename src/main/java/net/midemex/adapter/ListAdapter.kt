package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.midemex.databinding.ListItemAddressBinding
import net.midemex.model.AddressModel

/**
 * Address search results; a tap reports the row's position, which callers use as an index into
 * their own list.
 */
class ListAdapter(
    private var items: List<AddressModel>,
    private val onClick: (View, Int) -> Unit
) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

    class ViewHolder(val binding: ListItemAddressBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemAddressBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val place = item.place ?: ""
        holder.binding.textPlace.text = place
        holder.binding.textPlace.visibility = if (place.isEmpty()) View.GONE else View.VISIBLE
        holder.binding.textAddress.text = item.completeAddress
        holder.itemView.setOnClickListener { onClick(it, holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = items.size

    fun updateData(items: MutableList<AddressModel>) {
        this.items = items
        notifyDataSetChanged()
    }
}
