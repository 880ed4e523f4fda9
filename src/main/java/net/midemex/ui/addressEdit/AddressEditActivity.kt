/*
 * The "type" extra picks the application's shared origin or destination AddressModel, whose street
 * and number prefill the form. Confirm returns RESULT_ADDRESS_CODE with the same extras the search
 * screen sends. Only place, number and completeAddress come from the form, and every other extra
 * is copied from the stored model. Cancel finishes without setting a result, so the caller gets
 * the default canceled result.
 */
package net.midemex.ui.addressEdit

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.FormEditAddressBinding
import net.midemex.model.AddressModel
import net.midemex.util.Constants

/**
 * Completes the street and number of the origin ("init") or destination already chosen; the
 * rest of the address (position, district, source) goes back unchanged.
 */
class AddressEditActivity : AppCompatActivity() {

    lateinit var binding: FormEditAddressBinding
    private lateinit var addressModel: AddressModel
    var type = "init"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FormEditAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.edit_address)

        // A missing extra means origin; any value other than "init" selects the destination model.
        type = intent.getStringExtra("type") ?: "init"
        val app = application as MvpApp
        // The application's model is only read here, and the edit reaches the caller through the
        // result intent alone.
        addressModel = if (type == "init") app.initAddressModel else app.destinationAddressModel
        binding.txtStreet.setText(addressModel.place)
        binding.txtNumber.setText(addressModel.number)

        binding.negativeButton.setOnClickListener { finish() }
        binding.positiveButton.setOnClickListener { confirm() }
    }

    private fun confirm() {
        val street = binding.txtStreet.text.toString().trim()
        val number = binding.txtNumber.text.toString().trim()
        // Both fields are required after trimming, so input made only of spaces is refused.
        if (street.isEmpty() || number.isEmpty()) {
            Toast.makeText(this, R.string.all_required, Toast.LENGTH_SHORT).show()
            return
        }
        // The extras MapHelper.setAddressPosition reads
        val intent = Intent()
        // Rebuilt from the form: street "Main St" and number "12" give "Main St, 12". The model's
        // earlier completeAddress is not sent.
        intent.putExtra("completeAddress", "$street, $number")
        intent.putExtra("latitude", addressModel.lat)
        intent.putExtra("longitude", addressModel.lng)
        intent.putExtra("type", type)
        intent.putExtra("source", addressModel.source)
        intent.putExtra("place", street)
        intent.putExtra("number", number)
        intent.putExtra("neighborhood", addressModel.neighborhood)
        intent.putExtra("city", addressModel.city)
        intent.putExtra("state", addressModel.state)
        intent.putExtra("zipcode", addressModel.zipCode)
        setResult(Constants.RESULT_ADDRESS_CODE, intent)
        finish()
    }
}
