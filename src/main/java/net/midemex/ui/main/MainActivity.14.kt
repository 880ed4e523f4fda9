package net.midemex.ui.main

import android.location.Location
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.GeocodeModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(),
        OnMapReadyCallback,
        MainMvpView,
        NavigationView.OnNavigationItemSelectedListener,
        ConnectivityReceiver.ConnectivityReceiverListener{

    private val TAG = MainActivity::class.java.simpleName

    lateinit var dataManager: DataManager

    /**
     * Fetches a ride's details and loads its origin and, if present, its destination onto the map
     * as the current addresses.
     */
    fun reorderRide(idRide: String, archive: String) {
        val dataLogin = dataManager.dataLogin_2
        var site: String? = configService.getConfigWithName("link_perfil")

        // A missing "link_perfil" setting falls back to this fixed site so the request always
        // carries a DNS value.
        if (site == null) {
            site = "https://home.company-site.example"
        }
        val locale = Utils.getCurrentLocale(applicationContext)
        val params = mapOf("cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to 6,
                "cdCorrida" to idRide,
                "cdFilial" to configService.cdFilial,
                "dsDNS" to site!!.replace("http://", "").replace("https://", ""),
                "stSituacao" to archive,
                "cdPaisTraducao" to Utils.getCountryCode(locale.language),
                "dsUsuario" to dataLogin.email)

        val soapRequest = GenericModel().getCorridaDetalhe(params)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(soapRequest)
        call.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val frcResponse = response.body()
                // A missing body, as on a non-2xx response, ends the callback without updating the
                // map or reporting an error.
                if (frcResponse != null) {
                    val rideDetails = frcResponse.body.rideDetailsResponse.rideDetailsResult
                    // The step is switched before the map addresses are filled, and only when the
                    // response has a body.
                    setupStep("2")
                    val initGeocodeModel = GeocodeModel()
                    initGeocodeModel.dsLogradouro = rideDetails.dsEnderecoOrigem
                    // The provider string is left empty; only the coordinates are read from this
                    // Location.
                    val initSelectedLocation = Location("")
                    // The coordinates arrive as text, so a value that does not parse as a number
                    // throws here on the callback thread.
                    initSelectedLocation.latitude = rideDetails.nrLatitudeOrigem.toDouble()
                    initSelectedLocation.longitude = rideDetails.nrLongitudeOrigem.toDouble()

                    mapHelper.setInitAddressModel(AddressModel("init"))
                    mapHelper.getInitAddressModel().setAddress(initGeocodeModel, "M")
                    mapHelper.getInitAddressModel().setLatLng(initSelectedLocation)

                    // A ride may have no destination; a null or empty address skips the
                    // destination model and leaves it as it was.
                    if(rideDetails.dsEnderecoDestino != null &&
                            rideDetails.dsEnderecoDestino!!.isNotEmpty()) {
                        val finalGeocodeModel = GeocodeModel()
                        finalGeocodeModel.dsLogradouro = rideDetails.dsEnderecoDestino
                        val finalSelectedLocation = Location("")
                        finalSelectedLocation.latitude = rideDetails.nrLatitudeDestino.toDouble()
                        finalSelectedLocation.longitude = rideDetails.nrLongitudeDestino.toDouble()
                        mapHelper.setDestinationAddressModel(AddressModel("destiny"))
                        mapHelper.getDestinationAddressModel().setAddress(finalGeocodeModel, "M")
                        mapHelper.getDestinationAddressModel().setLatLng(finalSelectedLocation)
                    }

                    mapHelper.setAddressPosition(mapHelper.getInitAddressModel())
                    // The destination model is repositioned even when this response carried no
                    // destination, so it keeps whatever an earlier ride or search left in it.
                    mapHelper.setAddressPosition(mapHelper.getDestinationAddressModel())
                }
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e(TAG, t.stackTrace.contentDeepToString())
            }
        })
    }

    override fun errorResponse(msg: String) {
    }

    companion object {

        private lateinit var instance: MainActivity

        fun getInstance(): MainActivity {
            return instance
        }
    }
}
