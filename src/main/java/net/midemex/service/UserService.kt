package net.midemex.service

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.MenuHelper
import net.midemex.model.AddressModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.GenericModel
import net.midemex.model.LoginModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.main.MainActivity
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.util.UUID

/**
 * The user's session: profile after login, push channel, authorizations and the lists the sign-up
 * screens need. The server answers these in its JSON form, so each result's dataList holds the
 * operation's models.
 */
class UserService(private val dataManager: DataManager, private val configService: ConfigService) {

    /**
     * Connects the push channel (XMPP) as username, a JID or a bare name on the branch's XMPP
     * domain. The JID is kept as the one the server pushes to.
     */
    fun connectXmpp(activity: Activity, username: String, password: String) {
        // A bare name "user" on domain "d" gives "user@d"; with no domain configured it gives
        // "user@".
        val domain = configService.getConfigWithName("dominio_xmpp") ?: ""
        val jabberId = if (username.contains("@")) username else "$username@$domain"
        // Stored before the service starts, so verify and checkPushId can read it later.
        dataManager.jabberId = jabberId

        val intent = Intent(activity, ConnectXmpp::class.java)
        intent.putExtra("username", username)
        intent.putExtra("password", password)
        intent.putExtra("jabberId", jabberId)
        activity.startService(intent)
    }

    /**
     * Fetches the profile of the user who just logged in and keeps it as the login record. A full
     * login then asks the main screen to look for the user's authorizations.
     */
    fun setLoginData(activity: Activity, id: String, tipoLogin: String, callback: (ReturnModel) -> Unit) {
        requestProfile(id, tipoLogin).enqueue(profileCallback(activity, id, tipoLogin, null, callback))
    }

    // The phone login names the user by a UUID and a numeric id; the numeric one is the user id.
    fun setLoginDataV2(activity: Activity, id: UUID, idTemp: Int, tipoLogin: String, callback: (ReturnModel) -> Unit) {
        requestProfile(idTemp.toString(), tipoLogin).enqueue(profileCallback(activity, idTemp.toString(), tipoLogin, id, callback))
    }

    /**
     * uuid is null for the plain login; only the phone login stores one on the record.
     */
    private fun profileCallback(activity: Activity, id: String, tipoLogin: String, uuid: UUID?, callback: (ReturnModel) -> Unit) =
        object : Callback<GenericResponseEnvelope> {
            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val result = response.body()?.ResponseData as ReturnModel?
                if (result == null || !result.success || !saveProfile(result, id, tipoLogin, uuid)) {
                    // The server's message is preferred; otherwise the generic failure text.
                    callback(ReturnModel(false, result?.Mensagem ?: activity.getString(R.string.operation_failed)))
                    return
                }
                callback(ReturnModel(true, "").apply {
                    // Only a login that is not anonymous asks for the authorizations; extra is
                    // what the main screen reads.
                    extra = if (dataManager.dataLogin_2.tipoLogin != "anonimo") "showAuthorizations" else ""
                })
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                callback(ReturnModel(false, activity.getString(R.string.operation_failed)))
            }
        }

    private fun requestProfile(id: String, tipoLogin: String): Call<GenericResponseEnvelope> {
        val data = mapOf(
            "cdPessoaUsuario" to id,
            "tipoLogin" to tipoLogin,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "nrVersaoApp" to "8.50"
        )
        return RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().getDadosUsuario(data))
    }

    // The server's answer wins for the kind of login when it names one.
    private fun saveProfile(result: ReturnModel, id: String, tipoLogin: String, uuid: UUID?): Boolean {
        // An empty dataList means no profile, which fails the login and leaves the stored record
        // as it was.
        val login = result.dataList.firstOrNull() as LoginModel? ?: return false
        // The id the profile was asked with replaces whatever the server put there.
        login.id = id
        if (login.tipoLogin.isNullOrEmpty()) login.tipoLogin = tipoLogin
        if (uuid != null) login.uuid = uuid
        dataManager.setDataLogin(login)
        return true
    }

    // Forgets the user and closes the user's push channel.
    fun logout(dataManager: DataManager, menuHelper: MenuHelper) {
        dataManager.clearLoginData()
        // Uses the running main screen's instance, whichever screen called logout.
        val activity = MainActivity.getInstance()
        activity.stopService(Intent(activity, ConnectXmpp::class.java))
        // Callers may be on a background thread; the drawer is redrawn on the main one
        Handler(Looper.getMainLooper()).post { menuHelper.checkMenuLayout() }
    }

    /**
     * Refreshes the stored profile when the main screen starts with a logged-in user, and connects
     * the user's push channel again. Runs on the caller's (background) thread and returns once the
     * record is updated; offline, the record stays as it was.
     */
    fun verifyLoginData(activity: MainActivity, menuHelper: MenuHelper) {
        val login = dataManager.dataLogin_2
        // An anonymous session has no XMPP password
        verify(activity, menuHelper, login, if (login.tipoLogin == "anonimo") "" else login.id)
    }

    // Phone logins always use the numeric user id as the XMPP password.
    fun verifyLoginDataV2(activity: MainActivity, menuHelper: MenuHelper) {
        val login = dataManager.dataLogin_2
        verify(activity, menuHelper, login, login.id)
    }

    private fun verify(activity: MainActivity, menuHelper: MenuHelper, login: LoginModel, xmppPassword: String) {
        // execute blocks, hence the background thread; an IOException leaves everything as it was,
        // the push channel included.
        val response = try {
            requestProfile(login.id, login.tipoLogin).execute()
        } catch (e: IOException) {
            return
        }
        // No body ends the refresh without reconnecting the push channel.
        val result = response.body()?.ResponseData as ReturnModel? ?: return
        if (result.success && saveProfile(result, login.id, login.tipoLogin, login.uuid)) {
            // The drawer is redrawn only when the record was saved.
            activity.runOnUiThread { menuHelper.checkMenuLayout() }
        }

        // The stored JID is the XMPP user name; it contains "@", so connectXmpp keeps it as it is.
        val jabberId = dataManager.jabberId
        // Reconnects even when the profile answer failed, as long as a JID was stored earlier.
        if (!jabberId.isNullOrEmpty()) connectXmpp(activity, jabberId, xmppPassword)
    }

    // The app's push channel is XMPP: the user's push id is the JID the server pushes to.
    fun checkPushId(userId: String) {
        val jabberId = dataManager.jabberId
        // Nothing to register until connectXmpp has stored a JID.
        if (jabberId.isNullOrEmpty()) return
        // The server's answer is ignored.
        sendJabberId(userId, jabberId) {}
    }

    fun registerJabberId(jabberId: String, callback: (ReturnModel) -> Unit) {
        // With no user id an empty string is sent.
        sendJabberId(dataManager.dataLogin_2.id ?: "", jabberId, callback)
    }

    private fun sendJabberId(userId: String, jabberId: String, callback: (ReturnModel) -> Unit) {
        val data = mapOf(
            "cdPessoaUsuario" to userId,
            "dsJabberID" to jabberId,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_APP_ID"
        )
        request(GenericModel().registraJabberId(data), callback)
    }

    /**
     * Lists the company authorizations the user may ride on, a page at a time. Unless silent, the
     * answer asks the main screen to show them when the user has some and has not chosen one.
     */
    fun getAuthorizations(page: Int, login: LoginModel, silent: Boolean, callback: (ReturnModel) -> Unit) {
        requestAuthorizations(page, login, silent, null, callback)
    }

    // Phone users are linked to their companies by the authorization e-mail.
    fun getAuthorizationsByEmail(page: Int, login: LoginModel, silent: Boolean, callback: (ReturnModel) -> Unit) {
        // A missing e-mail is sent as an empty dsEmail, so this still asks by e-mail; null means
        // the plain lookup.
        requestAuthorizations(page, login, silent, login.emailAutorizacao ?: "", callback)
    }

    private fun requestAuthorizations(page: Int, login: LoginModel, silent: Boolean, email: String?, callback: (ReturnModel) -> Unit) {
        val data = mutableMapOf<String, Any?>(
            "cdPessoaUsuario" to login.id,
            "nrPagina" to page,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        // The plain lookup sends no dsEmail key at all.
        if (email != null) data["dsEmail"] = email

        request(GenericModel().listaAutorizacao(data)) { result ->
            if (result.success && !silent && result.dataList.isNotEmpty() && login.pessoaAutorizado.isNullOrEmpty()) {
                result.extra = "showAuthorizations"
            }
            callback(result)
        }
    }

    /**
     * Tells the server which profile the user's rides go on: the client and authorization of the
     * login record, or the user's own when there is no record.
     */
    fun changeAuthorization(authorization: AutorizationsModel, login: LoginModel?, save: Boolean, callback: (ReturnModel) -> Unit = {}) {
        val data = mapOf(
            "cdPessoaUsuario" to dataManager.dataLogin_2.id,
            "cdPessoaCliente" to (login?.pessoaCliente ?: ""),
            "cdPessoaAutorizado" to (login?.pessoaAutorizado ?: ""),
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        request(GenericModel().alteraAutorizacao(data)) { result ->
            if (save && result.success && login != null) dataManager.setDataLogin(login)
            callback(result)
        }
    }

    /**
     * Payment methods that are invoiced ask the passenger to confirm the invoice data the server
     * holds (its text comes in the answer's message). No text means there is nothing to confirm.
     */
    fun dialogConfirmInvoiceData(activity: MainActivity, cdFormaPagamento: Int, callback: (ReturnModel) -> Unit) {
        val login = dataManager.dataLogin_2
        val data = mapOf(
            "cdPessoaUsuario" to login.id,
            "cdPessoaCliente" to login.pessoaCliente,
            "cdFormaPagamento" to cdFormaPagamento,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        request(GenericModel().getDadosFaturamento(data)) { result ->
            val invoiceData = result.Mensagem ?: ""
            if (!result.success || invoiceData.isEmpty()) {
                // A failure passes the answer on unchanged; a success with no invoice text reaches
                // the caller as a success, that is as confirmed.
                callback(result)
                return@request
            }
            Utils.showConfirmDialog(
                activity,
                activity.getString(R.string.attention),
                invoiceData,
                { callback(ReturnModel(true, "")) },
                { callback(ReturnModel(false, "")) }
            )
        }
    }

    // Both ends of a requested ride go into the history that suggests the next start address.
    fun setAddressHistoric(init: AddressModel, destination: AddressModel) {
        val historic = dataManager.historicAddress
        val gson = Gson()
        for (address in listOf(init, destination)) {
            if (!address.isSet) continue
            // The JSON text is what gets compared, so two addresses count as the same only when
            // every field serialises alike.
            val json = gson.toJson(address)
            // Removing first puts a repeated address back as the newest entry instead of a second
            // copy.
            historic.remove(json)
            historic.add(json)
        }
        dataManager.historicAddress = historic
    }

    fun getCountryList(callback: (ReturnModel) -> Unit) {
        val data = mapOf(
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        request(GenericModel().listaPais(data), callback)
    }

    // The fields a shared ride's passengers fill in, as the user's client defines them.
    fun listClassificatorRide(callback: (ReturnModel) -> Unit) {
        val login = dataManager.dataLogin_2
        val data = mapOf(
            "cdPessoaUsuario" to login.id,
            "cdPessoaCliente" to login.pessoaCliente,
            "cdPessoaAutorizado" to login.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        request(GenericModel().listaClassificadorCorrida(data), callback)
    }

    // A failed call comes back as an unsuccessful ReturnModel, so every callback is answered.
    fun request(envelope: RequestGenericEnvelope, callback: (ReturnModel) -> Unit) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                // A missing body is a failure too, with an empty message.
                callback(response.body()?.ResponseData as ReturnModel? ?: ReturnModel(false, ""))
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                callback(ReturnModel(false, ""))
            }
        })
    }
}
