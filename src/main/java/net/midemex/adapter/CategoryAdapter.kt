/*
 * Inflates each card with one of two bindings: model "complexo" gets the complex card, any other
 * value the plain one. Binding reads currency and taxi colour from the activity's config service,
 * and dims every card except the selected index. Selection is an index into a list that is fixed
 * at construction.
 */
package net.midemex.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ListCardCategoryComplexFullWidthBinding
import net.midemex.databinding.ListCardCategoryFullWidthBinding
import net.midemex.enums.CategoryLayoutOrientation
import net.midemex.model.Category
import net.midemex.ui.main.MainActivity
import net.midemex.util.CategoryUtils

/**
 * Categories of the ride request, as cards of the given width. The list is the one stored in the
 * data manager when the adapter is built. A tap selects its row before the listener runs, so the
 * listener reads the new selection.
 */
class CategoryAdapter(
    private val modelCategory: String,
    categoryLayoutOrientation: CategoryLayoutOrientation,
    dataManager: DataManager,
    private val activity: MainActivity,
    private val width: Int,
    private val onClickListener: (View, Int) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    private val categories: List<Category> = dataManager.categories

    var selectedCategoryIndex = 0
        private set

    /**
     * Throws when the list is empty, since index 0 has no element.
     */
    val selectedCategory: Category
        get() = categories[selectedCategoryIndex]

    class ViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.layoutInflater
        /**
         * The view type is ignored; one model string decides the layout for every row.
         */
        val binding = if (modelCategory == "complexo")
            ListCardCategoryComplexFullWidthBinding.inflate(inflater, parent, false)
        else
            ListCardCategoryFullWidthBinding.inflate(inflater, parent, false)
        /**
         * Overrides the inflated width so each card takes the width given to the adapter.
         */
        binding.root.layoutParams.width = width
        return ViewHolder(binding)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        val selected = position == selectedCategoryIndex
        // Without those settings the currency falls back to "R$" and the taxi colour to "yellow".
        val currency = activity.configService.getConfigWithName("moeda_padrao") ?: "R$"
        val taxiColor = activity.configService.getConfigWithName("cor_do_taxi") ?: "yellow"
        // Example: VlEstimado "12,50" with StMostraValor "1" shows "R$ 12,50 *" under the default
        // currency; "0,00", an empty estimate or any other flag hides it.
        val showPrice = category.VlEstimado != "0,00" && category.VlEstimado.isNotEmpty() && category.StMostraValor == "1"
        // NrEmbarqueMinuto 5 gives the board_on text followed by "5 min".
        val boardingTime = "${activity.getString(R.string.board_on)} ${category.NrEmbarqueMinuto} min"

        when (val binding = holder.binding) {
            is ListCardCategoryComplexFullWidthBinding -> {
                binding.categoryName.text = category.name
                binding.boardingTime.text = boardingTime
                binding.categoryPrice.visibility = if (showPrice) View.VISIBLE else View.GONE
                binding.categoryPrice.text = "$currency ${category.VlEstimado} *"
                binding.imageCard.setImageResource(CategoryUtils.getCategoryImageDrawable(activity, category.DsImagemNome, taxiColor, true))
                // The inform block is hidden on both card kinds.
                binding.layoutInform.visibility = View.GONE
                binding.cardCategory.alpha = if (selected) 1f else UNSELECTED_ALPHA
            }
            is ListCardCategoryFullWidthBinding -> {
                binding.categoryName.text = category.name
                binding.boardingTime.text = boardingTime
                binding.categoryLayoutPrice.visibility = View.GONE
                binding.categoryPrice.visibility = if (showPrice) View.VISIBLE else View.GONE
                binding.categoryPrice.text = "$currency ${category.VlEstimado} *"
                // INVISIBLE rather than GONE keeps the promotion text's space when there is no
                // promotion.
                binding.promotionText.visibility = if (category.hasPromotion()) View.VISIBLE else View.INVISIBLE
                binding.promotionText.text = if (category.hasPromotion()) category.clearPromotionPrice() else ""
                binding.imageCard.setImageResource(CategoryUtils.getCategoryImageDrawable(activity, category.DsImagemNome, taxiColor, false))
                binding.layoutInform.visibility = View.GONE
                // The selected card gets the same border as the selected-category card above the list.
                binding.cardBackground.background =
                    if (selected) ContextCompat.getDrawable(activity, R.drawable.all_bordered) else null
                binding.cardCategory.alpha = if (selected) 1f else UNSELECTED_ALPHA
            }
        }

        holder.itemView.setOnClickListener { view ->
            val clicked = holder.bindingAdapterPosition
            setSelectedItem(clicked)
            onClickListener(view, clicked)
        }
    }

    override fun getItemCount(): Int = categories.size

    /**
     * Redraws every row, so the old card dims and the new one brightens; callers may also move the
     * selection without a tap.
     */
    fun setSelectedItem(index: Int) {
        selectedCategoryIndex = index
        notifyDataSetChanged()
    }

    companion object {
        private const val UNSELECTED_ALPHA = .5f
    }
}
