package net.midemex.ui.shareRide

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.showRideAddresses
import net.midemex.databinding.ActivityShareRideBinding
import net.midemex.helpers.ProgressDialog
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.base.statusCallback
import net.midemex.util.Constants

/**
 * Joins the user to another passenger's scheduled ride of the same company (the "ride" extra, a
 * RidesModel as JSON); once joined it answers 15, which reloads the list it came from.
 */
class ShareRideActivity : AppCompatActivity() {

    lateinit var binding: ActivityShareRideBinding
    private lateinit var ride: RidesModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareRideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.join_ride)

        ride = Gson().fromJson(intent.getStringExtra("ride"), RidesModel::class.java)
        binding.textDate.text = ride.dtCorrida
        showRideAddresses(binding.textOrigin, binding.textDestination, ride.dsEnderecoOrigem, ride.dsEnderecoDestino)

        binding.btnJoin.setOnClickListener { joinRide() }
    }

    private fun joinRide() {
        val progressDialog = ProgressDialog.progressDialog(this)
        progressDialog.show()

        val configService = (application as MvpApp).configService
        val dataLogin = (application as MvpApp).dataManager.dataLogin_2
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil,
            "cdCorrida" to ride.cdCorrida,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )

        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().registraCorridaSubAgendada(params))
            .enqueue(statusCallback(progressDialog, this, { it.registraCorridaSubAgendadaResponse?.registraCorridaSubAgendadaResult }) {
                Toast.makeText(this, getString(R.string.joined_ride), Toast.LENGTH_SHORT).show()
                setResult(Constants.RESULT_SCHEDULED_CODE)
                finish()
            })
    }
}
