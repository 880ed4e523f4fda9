package net.midemex.ui.pointInterest

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.components.AddressType
import net.midemex.databinding.ActivityRequestHostBinding
import net.midemex.fragments.SelectPoiAddressFragment
import net.midemex.fragments.SelectPoiTypeFragment
import net.midemex.model.AddressModel
import net.midemex.model.PointInterestAddressTypeModel

/**
 * Points of interest for one end of the ride: first their kind, then the addresses of that kind
 * around the base address. The chosen one goes back to the main screen.
 */
class PointInterestFlowActivity : AppCompatActivity(), SelectPoiTypeFragment.Callbacks, SelectPoiAddressFragment.Callbacks {

    lateinit var binding: ActivityRequestHostBinding
    private lateinit var addressType: AddressType
    private lateinit var baseAddress: AddressModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestHostBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Key spelt as MainActivity.openPointInterest writes it
        addressType = intent.getSerializableExtra("extra_address_typ") as AddressType
        baseAddress = intent.getSerializableExtra("extra_base_address") as AddressModel

        // On recreation the restored fragment and back stack stay; adding here again would stack a
        // second list.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.container.id, SelectPoiTypeFragment.newInstance(addressType))
                .commit()
        }
    }

    override fun onPoiTypeSelected(pointInterestAddressType: PointInterestAddressTypeModel) {
        // On the back stack, so back and Up return to the list of kinds.
        supportFragmentManager.beginTransaction()
            .replace(binding.container.id, SelectPoiAddressFragment.newInstance(addressType, pointInterestAddressType, baseAddress))
            .addToBackStack(null)
            .commit()
    }

    override fun onAddressSelected(address: PoiAddressResult) {
        val intent = Intent()
        // The end of the ride goes back with the address, so the main screen knows which one to
        // fill.
        intent.putExtra("result_address_type", addressType)
        intent.putExtra("result_address", address.address)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * No result set, so the main screen gets RESULT_CANCELED and keeps its address.
     */
    override fun onCancelFlow() {
        finish()
    }

    // Up goes back to the kinds first, then leaves the flow
    override fun onSupportNavigateUp(): Boolean {
        if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack() else onCancelFlow()
        return true
    }
}
