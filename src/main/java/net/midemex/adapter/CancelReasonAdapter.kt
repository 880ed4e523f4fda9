/*
 * Binds each reason to a single radio button in a row view, checked only at the selected index,
 * which starts at the constructor value. A tap sets the index and redraws every row, so the
 * previously checked button clears.
 */
package net.midemex.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import net.midemex.databinding.ListItemCancelReasonBinding

/**
 * Single-choice list of cancellation reasons; a tap moves the selection, which the cancel screen
 * reads with getSelectedIdx.
 */
class CancelReasonAdapter(
    private val activity: Activity,
    private val items: MutableList<CancelReasonItem>,
    selectedIdx: Int
) : BaseAdapter() {

    private var selected = selectedIdx

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): CancelReasonItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val binding = if (convertView == null) {
            ListItemCancelReasonBinding.inflate(activity.layoutInflater, parent, false)
        } else {
            // A recycled row is bound again instead of inflating a new one.
            ListItemCancelReasonBinding.bind(convertView)
        }
        binding.radioReason.text = items[position].text
        binding.radioReason.isChecked = position == selected
        // The listener is replaced on each bind, so it always captures this row's position.
        binding.radioReason.setOnClickListener {
            selected = position
            notifyDataSetChanged()
        }
        return binding.root
    }

    fun getSelectedIdx(): Int = selected
}
