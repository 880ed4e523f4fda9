package net.midemex.ui.moreResults

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestHostBinding
import net.midemex.fragments.MoreResultsFragment

/**
 * Every place the repository finds for the text typed in the address screen; the fragment reads
 * this screen's extras (searchText, type, radius) and answers the address screen itself.
 */
class MoreResultsActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestHostBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragment takes its arguments in its constructor, so it is built anew rather than restored
        super.onCreate(null)
        binding = ActivityRequestHostBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // searchText fills the title's placeholder; without it the title shows "null".
        title = getString(R.string.more_results, intent.getStringExtra("searchText"))

        // Same model as the address screen that opened this one
        val app = application as MvpApp
        val type = intent.getStringExtra("type")
        // "init" and "favorite" both edit the origin model; any other type, or none, edits the
        // destination.
        val selectedAddress = if (type == "init" || type == "favorite") app.initAddressModel else app.destinationAddressModel
        // The fragment gets this activity, through which it answers the address screen.
        supportFragmentManager.beginTransaction()
            .replace(binding.container.id, MoreResultsFragment.newInstance(selectedAddress, this))
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
