/*
 * Parses the ride from its JSON extra and shows its date and status at once. It then fires two
 * independent requests: loadDetails for the addresses and the rating given, and loadStatus for the
 * current status and share link. Both go through request, which hands only a non-null response
 * body to its callback. canRating decides whether the rate button or the follow button is offered.
 */
package net.midemex.ui.rideDetails

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.showRideAddresses
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityRideDetailsBinding
import net.midemex.fragments.RatingBottomSheetFragment
import net.midemex.model.GenericModel
import net.midemex.model.RideDetailModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.util.Constants
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One ride, from the "ride" extra (a RidesModel as JSON, at least its cdCorrida): its addresses
 * and ratings (getCorridaDetalhe), its status and link to share (getCorridaEmAndamento). A ride
 * that may be rated (canRating, true unless said) offers the rating; the others can be followed,
 * which answers 13 with the ride id.
 */
class RideDetailsActivity : AppCompatActivity() {

    lateinit var binding: ActivityRideDetailsBinding
    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService
    private lateinit var ride: RidesModel
    /**
     * Defaults to true, so a ride opened without the extra offers rating and hides follow.
     */
    private var canRating = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRideDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.ride_details)

        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService
        // The ride is parsed before either loader runs, since both put its cdCorrida into their
        // parameters.
        ride = Gson().fromJson(intent.getStringExtra("ride"), RidesModel::class.java)
        canRating = intent.getBooleanExtra("canRating", true)

        binding.textDate.text = ride.dtCorrida
        binding.textRideStatus.text = ride.dsStatus
        binding.btnFollow.visibility = if (canRating) View.GONE else View.VISIBLE
        binding.btnFollow.setOnClickListener {
            // The ride id goes back as text built from cdCorrida under the key idRide.
            setResult(Constants.RESULT_IN_PROGRESS_CODE, Intent().putExtra("idRide", ride.cdCorrida.toString()))
            finish()
        }

        // The two requests have no order between them; the status answer replaces the status text
        // taken from the extra.
        loadDetails()
        loadStatus()
    }

    private fun loadDetails() {
        val dataLogin = dataManager.dataLogin_2
        // cdPaisTraducao is the country code Utils gives for the language of the current locale.
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdCorrida" to ride.cdCorrida,
            "cdFilial" to configService.cdFilial,
            "cdPaisTraducao" to Utils.getCountryCode(Utils.getCurrentLocale(this).language),
            "dsUsuario" to dataLogin.email
        )
        request(GenericModel().getCorridaDetalhe(params)) { body ->
            val details = body.rideDetailsResponse?.rideDetailsResult ?: run {
                Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
                return@request
            }
            showRideAddresses(binding.textOrigin, binding.textDestination, details.dsEnderecoOrigem, details.dsEnderecoDestino)

            // Null, empty and "0" all count as not rated: "4" shows the rating line, while "0"
            // hides it.
            val rated = details.nrAvaliacao != null && details.nrAvaliacao != "" && details.nrAvaliacao != "0"
            binding.textRating.text = getString(R.string.ride_rating_given, details.nrAvaliacao)
            binding.textRating.visibility = if (rated) View.VISIBLE else View.GONE

            // The rate button appears only once the details have arrived, since openRating needs
            // them; each reload sets its listener again.
            binding.btnRate.visibility = if (canRating) View.VISIBLE else View.GONE
            binding.btnRate.setOnClickListener { openRating(details) }
        }
    }

    private fun loadStatus() {
        val dataLogin = dataManager.dataLogin_2
        // Only the scheme prefix is stripped from the configured link, so any path in it stays in
        // dsDNS.
        val link = configService.getConfigWithName("link_perfil") ?: "https://portal.example"
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "dsDNS" to link.replace("https://", "").replace("http://", ""),
            "cdCorrida" to ride.cdCorrida
        )
        request(GenericModel().getCorridaEmAndamento(params)) { body ->
            val rideInfo = body.getCorridaEmAndamentoResponse?.getCorridaEmAndamentoResult ?: return@request
            binding.textRideStatus.text = rideInfo.dsStatus
            val shareLink = rideInfo.dsCompartilharLinkDiretoEmAndamento
            // A missing or empty share link hides the share button, so its listener cannot be
            // reached.
            binding.btnShare.visibility = if (shareLink.isNullOrEmpty()) View.GONE else View.VISIBLE
            binding.btnShare.setOnClickListener {
                (application as MvpApp).solicitationService.shareRide(this, shareLink)
            }
        }
    }

    /**
     * Shown as a dialog fragment tagged "rating" on this activity's fragment manager, with
     * ride.cdCorrida naming the ride to rate.
     */
    private fun openRating(details: RideDetailModel) {
        // The sheet starts from the ratings already given; after a new one the details are read again
        RatingBottomSheetFragment(this, ride.cdCorrida, details) {
            loadDetails()
        }.show(supportFragmentManager, "rating")
    }

    /**
     * Sends the envelope to the base API and calls onBody with the inner body on the main thread,
     * where Retrofit delivers callbacks on Android. An answer with no body and a transport failure
     * both end with nothing more than a log line, so the screen keeps what it already shows.
     */
    private fun request(envelope: RequestGenericEnvelope, onBody: (GenericResponseEnvelope.Body) -> Unit) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                response.body()?.let { onBody(it.body) }
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("RideDetails", t.message.toString())
            }
        })
    }
}
