package net.midemex.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import net.midemex.databinding.ActivityRecycleviewBinding

/**
 * The drawer's lists of the user's rides (running, scheduled, completed), which their presenters
 * fill; unlike the shared schedules, they have no sorting.
 */
abstract class RidesListActivity(@StringRes private val titleId: Int) : AppCompatActivity() {

    lateinit var binding: ActivityRecycleviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecycleviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(titleId)
        binding.appbar.visibility = View.GONE
    }

    // The presenters also call this from their IO coroutines
    fun updateListItensCount(qty: Int) = runOnUiThread {
        binding.listFooter.updateTotalItens(qty.toString())
        // A count of zero hides the footer instead of showing 0. Any other count shows it again,
        // so the footer follows every reload.
        binding.listFooter.visibility = if (qty == 0) View.GONE else View.VISIBLE
    }
}
