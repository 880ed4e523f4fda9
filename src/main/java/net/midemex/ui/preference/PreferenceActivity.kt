/*
 * Runs getPreferences in a lifecycle coroutine, then reads the list from
 * attendanceService.listPreferences rather than from the returned value. The list is shown as
 * multiple choice, with each row pre-checked by preferenceIsSelected. Confirming adds or removes
 * every preference in the service and returns RESULT_PREFERENCE_CODE. Leaving by Up changes
 * nothing in the service.
 */
package net.midemex.ui.preference

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestListBinding
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * The preferences of the selected category (air conditioning, pets, ...), ticked as the user
 * chose them before; confirming keeps the ticked ones for the ride.
 */
class PreferenceActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.preferences)

        val attendanceService = (application as MvpApp).attendanceService
        // lifecycleScope cancels the coroutine when the activity is destroyed, so the code after
        // getPreferences does not resume on a destroyed screen.
        lifecycleScope.launch {
            // A transport failure throws instead of answering; the service has told the user
            val returned = try {
                attendanceService.getPreferences(this@PreferenceActivity)
            } catch (e: Exception) {
                finish()
                return@launch
            }
            val preferences = attendanceService.listPreferences
            if (!returned.success || preferences.isEmpty()) {
                Utils.noData(this@PreferenceActivity)
                return@launch
            }
            // The multiple choice mode has to be set before the setItemChecked calls below, which
            // have no effect on a list with no choice mode.
            binding.listItems.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            binding.listItems.adapter = ArrayAdapter(this@PreferenceActivity, android.R.layout.simple_list_item_multiple_choice, preferences.map { it.dsAtendimentoPreferencia })
            preferences.forEachIndexed { index, preference ->
                binding.listItems.setItemChecked(index, attendanceService.preferenceIsSelected(preference))
            }
            binding.btnAction.visibility = View.VISIBLE
            binding.btnAction.setOnClickListener {
                // Every listed preference is visited, so an unticked one is removed from the
                // service just as a ticked one is added.
                preferences.forEachIndexed { index, preference ->
                    if (binding.listItems.isItemChecked(index)) attendanceService.addPreference(preference)
                    else attendanceService.removePreference(preference)
                }
                setResult(Constants.RESULT_PREFERENCE_CODE)
                finish()
            }
            Utils.loaded(this@PreferenceActivity)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
