package net.midemex.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.midemex.databinding.ListItemPoiTypeBinding
import net.midemex.model.PointInterestAddressTypeModel

/**
 * Kinds of points of interest (shopping, restaurants, ...) offered before their addresses.
 */
class PointInteresAddressTypeListAdapter(
    private val items: List<PointInterestAddressTypeModel>,
    private val onClick: (PointInterestAddressTypeModel) -> Unit
) : RecyclerView.Adapter<PointInteresAddressTypeListAdapter.ViewHolder>() {

    class ViewHolder(val binding: ListItemPoiTypeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemPoiTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.textPoiType.text = item.DsTipoEnderecoPontoInteresse
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
