/*
 * Looks up a driver by the code the passenger types and returns that driver to the caller.
 * findDriver sends getMotoristaPorCodigo and locks the button while the call runs. When a driver
 * is found, the screen closes with RESULT_FAST_BOARDING and the driver in the "driverByCode"
 * extra.
 */
package net.midemex.ui.fastBoarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestCodeBinding
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Constants
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fast boarding: the passenger is already at a vehicle and types the code its driver shows; the
 * driver found takes the ride.
 */
class FastBoardingActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestCodeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.fast_boarding)
        binding.editCode.setHint(R.string.driver_code)

        binding.btnSubmit.setOnClickListener { findDriver() }
    }

    private fun findDriver() {
        // The code is trimmed, so a code made only of spaces counts as empty and is rejected
        // before any request.
        val code = binding.editCode.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, R.string.enter_driver_code, Toast.LENGTH_SHORT).show()
            return
        }
        val app = application as MvpApp
        val data = mapOf(
            "dsCodigo" to code,
            "cdPessoaUsuario" to app.dataManager.dataLogin_2.id,
            "cdTipoOrigem" to "6",
            "cdFilial" to app.configService.cdFilial,
            "cdApp" to app.configService.cdApp
        )
        // The button stays disabled during the call so one tap sends one request; both callbacks
        // enable it again.
        binding.progressBar.visibility = View.VISIBLE
        binding.btnSubmit.isEnabled = false
        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().getMotoristaPorCodigo(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    binding.progressBar.visibility = View.GONE
                    binding.btnSubmit.isEnabled = true
                    val driver = response.body()?.body?.getMotoristaPorCodigoResponse?.getMotoristaPorCodigoResult
                    // A missing body and a missing result are both reported as "driver not found",
                    // even when the server answered with an error.
                    if (driver == null) {
                        Toast.makeText(this@FastBoardingActivity, R.string.driver_not_found, Toast.LENGTH_LONG).show()
                        return
                    }
                    // The caller reads the found driver from the "driverByCode" extra under
                    // RESULT_FAST_BOARDING.
                    setResult(Constants.RESULT_FAST_BOARDING, Intent().putExtra("driverByCode", driver))
                    finish()
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    binding.progressBar.visibility = View.GONE
                    binding.btnSubmit.isEnabled = true
                    // After a network failure the code stays in the box, so it can be sent again.
                    Toast.makeText(this@FastBoardingActivity, R.string.operation_failed, Toast.LENGTH_LONG).show()
                }
            })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
