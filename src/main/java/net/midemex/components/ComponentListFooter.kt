package net.midemex.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import net.midemex.R
import net.midemex.databinding.ComponentListFooterBinding

/**
 * Footer of the ride lists showing how many rows were loaded; declared in activity_recycleview.
 */
class ComponentListFooter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding = ComponentListFooterBinding.inflate(LayoutInflater.from(context), this, true)

    fun updateTotalItens(total: String) {
        binding.textTotalItens.text = context.getString(R.string.total_items, total)
    }
}
