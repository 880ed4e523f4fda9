/*
 * Keeps the passenger's current ride state and turns push notifications and user actions into
 * web-service calls, dialogs and screen changes. Each outgoing call builds a parameter map from
 * the login data and config values, wraps it with GenericModel into an envelope and enqueues it
 * through RetrofitGenerator. A callback class then receives the result along with the caller's
 * lambda. receivedPushMessage dispatches on the push status string to private handlers, which
 * check MainActivity.currentStep and either refresh the ride status through the presenter or show
 * a dialog. The chat, info and cancel helpers read shared fields such as currentIdRide and
 * rideInfo, so those fields must be set before the helpers run; reset returns most of them to
 * their defaults.
 */
package net.midemex.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.Gson

import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.enums.ClassificatorFormat
import net.midemex.enums.LocationAccuracy
import net.midemex.enums.VehicleType
import net.midemex.model.ChatModel
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.model.RidesModel
import net.midemex.model.SolicitationModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SolicitationService(
    private val dataManager: DataManager,
    private val configService: ConfigService
) {

    /**
     * Log tag for the location warnings written in receivedPushMessage.
     */
    private val TAG = "TAG_SOLICITATION_SERVIC"

    /**
     * Ride details read by startCall, makeCallApi and checkCancel for the phone number, status and
     * cancellation fields; reset leaves it untouched.
     */
    var rideInfo = InProgressModel()
    /**
     * Numeric ride id held as a string, with "0" when no ride is set. It is parsed with toInt by
     * openChat, openInfo and checkCancel, so it must stay numeric.
     */
    var currentIdRide: String = "0"
    var estimatedTime: String = ""
    var lastStatus: Int = 0
    /**
     * Compared as a string with push.id in the cancel branch, so a push whose id equals this value
     * is ignored.
     */
    var rideCancelled: Int = 0
    /**
     * Chat history, replaced as a whole by loadChatMessages.
     */
    var arrayChat: ArrayList<ChatModel> = ArrayList()
    /**
     * When true, updateChat sends new messages to ChatActivity instead of MainActivity.
     */
    var chatOpen: Boolean = false
    var ratingOpen: Boolean = false
    /**
     * Set by setAutorizations to the number of subforms processed in its last run.
     */
    var autorizationCount: Int = 0
    /**
     * One flat parameter map per authorization subform, appended by setAutorizations and emptied
     * only by reset.
     */
    var arrayFormAut = ArrayList<Map<String, Any>>()

    // Dicionário para rastrear as chamadas em andamento
    private var requests = HashMap<String, Call<GenericResponseEnvelope>>()
    /**
     * Volley queue created lazily by makeCallApi on first use and reused afterwards.
     */
    private var callQueue: RequestQueue? = null

    /**
     * Names the keys under which in-flight calls are stored in requests, so cancelRequest can look
     * them up.
     */
    companion object Requests {
        val GET_STATUS_RIDE = "getStatusRide"
    }

    /**
     * Clears ride, chat and authorization state back to the field defaults; rideInfo and any
     * tracked requests are left as they are.
     */
    fun reset() {
        currentIdRide = "0"
        estimatedTime = ""
        lastStatus = 0
        rideCancelled = 0
        arrayChat = ArrayList()
        chatOpen = false
        ratingOpen = false
        autorizationCount = 0
        arrayFormAut = ArrayList()
    }

    /**
     * Asks the server for the state of the given ride and passes the outcome to callback through
     * RideStatusCallback. It also records idRide as the current ride before sending.
     */
    fun getRideStatus(idRide: String, callback: ((returnModel: ReturnModel) -> Unit)) {

        // Cancels a status call still in flight, so only the newest request for the latest ride
        // stays pending.
        if (requests.containsKey(GET_STATUS_RIDE))
            requests[GET_STATUS_RIDE]?.cancel()

        currentIdRide = idRide

        val data = dataManager.getDataLogin_2()
        // A missing "link_perfil" config falls back to a fixed portal address.
        var link = configService.getConfigWithName("link_perfil") ?: "https://portal.example"

        link = link.replace("https://", "")
        link = link.replace("http://", "")

        val reqBody = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdPessoaCliente" to data.pessoaCliente,
            "cdPessoaAutorizado" to data.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "dsDNS" to link,
            "cdCorrida" to idRide,
            "uiAPP" to "00000000-0000-0000-0000-000000000000",
        )

        val envelope = GenericModel().getCorridaEmAndamento(reqBody)

        // The call is stored under GET_STATUS_RIDE before it is enqueued, so a later getRideStatus
        // or cancelRequest can cancel it.
        requests[GET_STATUS_RIDE] = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)

        val call = requests[GET_STATUS_RIDE]

        call?.enqueue(RideStatusCallback(callback, idRide))
    }

    /**
     * Maps each push status code to a handler; codes without a branch are ignored. Several
     * handlers act only when the activity is on step "3".
     */
    fun receivedPushMessage(push: PushMapper, activity: MainActivity) {
        when (push.status) {
            //Ride canceled
            "0" -> {
                // Skips a cancel push for the same id as rideCancelled, so no pending payment is
                // cleared and no second dialog is shown.
                if (rideCancelled.toString() == push.id) return
                dataManager.clearPedingPaymentData()
                activity.dialogLoadingPayment.dismiss()
                rideCancel(activity, activity.resources.getString(R.string.canceled_ride_text))
            }
            //Ride re-programmed
            "1", "54" -> {
                activity.onRideReprogram(push.id)
            }
            "2" -> {
                // Refreshes the status only while the activity is on step "3"; on any other step
                // the push is dropped.
                if (activity.currentStep != "3") return
                activity.mMainPresenter.getStatusRide(activity, push.id)
            }
            //Driver on location
            "3" -> {
                driverOnLocation(activity, push.id)
            }
            //Passenger boarded
            "4" -> {
                passengerBoarded(activity, push.id)
            }
            //Ride finished
            "5" -> {
                if (push.c0 == "1") {
                    // When the push id is "1", the real ride id comes from c2. For example, id "1"
                    // with c2 "845" rates ride "845", while id "845" rates "845" directly.
                    currentIdRide = if (push.id == "1") push.c2 else push.id
                    activity.openRating(false)
                } else
                    rideFinished(activity)
            }
            //Has pending payment
            "8" -> {
                activity.checkPendingPayment()
            }
            //New chat message
            "17" -> {
                // A message is built only when sender (c0), text (c1) and date are all present;
                // otherwise the push is dropped.
                if (push.c0 != "" && push.c1 != "" && !push.dt.isNullOrEmpty()) {
                    val chatModel = ChatModel()
                    chatModel.cdStatus = 17
                    chatModel.dsMsg = push.c1
                    chatModel.dsUsuario = push.c0
                    chatModel.hrMsg = Utils.formatDate(push.dt)

                    updateChat(activity, chatModel)
                }
            }
            //Driver accepted
            "19" -> {
                driverAccepted(activity, push.id)
            }
            "28" -> {
                if (activity.currentStep != "3") return
                activity.mMainPresenter.getStatusRide(activity, push.id)
            }
            "32" -> {
                alertAutorization(activity, push, "authorization", "confirm")
            }
            "33", "36" -> {
                alertAutorization(activity, push, "", "alert")
            }
            "34", "37" -> {
                alertAutorization(activity, push, "", "alert")
            }
            "35" -> {
                alertAutorization(activity, push, "ateste", "confirm")
            }
            "38" -> {
                alertAutorization(activity, push, "finalized", "confirm")
            }
            //Ride canceled for lack of attendance
            "64" -> {
                dataManager.clearPedingPaymentData()
                activity.dialogLoadingPayment.dismiss()
                rideCancel(
                    activity,
                    activity.resources.getString(R.string.ride_canceled_lack_attendance)
                )
            }
            "1000" -> {
                // The location service is started only with every location permission granted;
                // otherwise the request is logged and skipped.
                if (!Utils.hasAllLocationPermissions(activity)) {
                  Log.w(TAG, "Permissões de localização insuficientes.")
                } else {
                   try {
                        val serviceIntent = Intent(activity, LocationService::class.java).apply {
                            putExtra("rideId", push.id)
                            action = "REQUEST_LOCATION"
                        }
                        // startForegroundService is required on newer Android for a service
                        // started from the background. A failure here is logged and not rethrown.
                        ContextCompat.startForegroundService(activity, serviceIntent)
                    } catch (e: Exception) {
                      Log.w(TAG, "Não foi possível executar o serviço de location")
                    }
                }
            }
        }
    }

    /**
     * Shows the cancel dialog. On close, it moves back to step "1" only if the activity is still
     * on step "3".
     */
    private fun rideCancel(activity: MainActivity, message: String) {
        val title = activity.resources.getString(R.string.canceled_ride)

        Utils.showBasicDialog(activity, title, message) {
            if (activity.currentStep != "3") return@showBasicDialog
            activity.setupStep("1")
        }
    }

    private fun driverOnLocation(activity: MainActivity, idRide: String) {
        val title = activity.resources.getString(R.string.attention)

        var message = activity.resources.getString(R.string.driver_arrived)

        when (activity.vehicleType) {
            VehicleType.TOW_TRUCK.type -> {

            }
            VehicleType.PRIVATE_AUTOMOBILE.type -> {
            }
            VehicleType.MOTORCYCLE.type -> {
            }
            else -> {
                message = activity.resources.getString(R.string.driver_arrived)
            }
        }

        // On step "3" the status is refreshed only when the push is for the tracked ride, and a
        // plain notice is shown in either case. On other steps the user is offered to follow the
        // ride instead.
        if (activity.currentStep == "3") {
            if (currentIdRide == idRide) {
                activity.mMainPresenter.getStatusRide(activity, idRide)
            }

            Utils.showBasicDialog(activity, title, "$message.") {}

            return
        } else {
            Utils.showConfirmDialog(
                activity,
                title,
                "$message. ${activity.resources.getString(R.string.follow_ride)}",
                { activity.followRide(idRide) },
                {}
            )

            return
        }
    }

    /**
     * Only reacts on step "3" with a push for the tracked ride; in every other case it does
     * nothing.
     */
    private fun passengerBoarded(activity: MainActivity, idRide: String) {
        if (activity.currentStep == "3") {
            if (currentIdRide == idRide) {
                activity.mMainPresenter.getStatusRide(activity, idRide)
            }
            return
        }
    }

    /**
     * Same split as driverOnLocation, except no dialog appears on step "3": the status is
     * refreshed silently when the ids match.
     */
    private fun driverAccepted(activity: MainActivity, idRide: String) {
        val title = activity.resources.getString(R.string.ride_accepted)
        val message = activity.resources.getString(R.string.ride_accepted_text)

        if (activity.currentStep == "3") {
            if (currentIdRide == idRide) {
                activity.mMainPresenter.getStatusRide(activity, idRide)
            }
        } else {
            Utils.showConfirmDialog(
                activity,
                title,
                "$message. ${activity.resources.getString(R.string.follow_ride)}",
                { activity.followRide(idRide) },
                {}
            )
        }
    }

    /**
     * Sends the solicitation data as a ride registration; RequestRideCallback delivers the outcome
     * to callback.
     */
    fun requestRide(
        solicitation: SolicitationModel,
        callback: ((returnModel: ReturnModel) -> Unit)
    ) {
        val requestParams = GenericModel().registrarCorrida(solicitation.solicitationData)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(requestParams)
            .enqueue(RequestRideCallback(callback))
    }

    /**
     * Fetches chat history for a ride. A response with no body resets arrayChat to an empty list,
     * while a network failure leaves it unchanged.
     */
    fun loadChatMessages(idRide: String) {
        val dataLogin = dataManager.getDataLogin_2()

        val reqBody = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdCorrida" to idRide
        )

        val envelope = GenericModel().loadMsgChat(reqBody)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val result = response.body()
                    arrayChat = if (result != null) result.body.msgChatResponse.chatMsgResult else ArrayList()
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {}
            })
    }

    /**
     * On step "3" the message is broadcast rather than shown in a dialog. It goes to ChatActivity
     * when chatOpen is true and otherwise to MainActivity, both reached through their static
     * getInstance.
     */
    private fun updateChat(activity: MainActivity, message: ChatModel) {
        if (activity.currentStep == "3") {
            val intent = Intent()
            intent.putExtra("message", message)
            var context: Context = MainActivity.getInstance().baseContext
            intent.action = Constants.NEW_CHAT_MESSAGE_RECEIVER

            if (chatOpen) {
                intent.action = Constants.CHAT_MESSAGE_RECEIVER
                context = ChatActivity.getInstance().baseContext
            }

            // Limits delivery to receivers inside this app's own package.
            intent.setPackage(context.packageName)

            context.sendBroadcast(intent)
        } else {
            receivedChatMessage(activity, message)
        }
    }

    /**
     * Shows the sender and text in a simple dialog, for when the user is not on the ride screen.
     */
    private fun receivedChatMessage(activity: MainActivity, message: ChatModel) {
        val bodyText =
            "${activity.resources.getString(R.string.from)}: ${message.dsUsuario} \n${message.dsMsg}"
        Utils.showBasicDialog(
            activity,
            activity.resources.getString(R.string.message_received),
            bodyText
        ) {}
    }

    /**
     * The completion toast appears only on step "3", but the activity is always moved to step "1".
     */
    fun rideFinished(activity: MainActivity) {
        if (activity.currentStep == "3") {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.ride_completed),
                Toast.LENGTH_SHORT
            ).show()
        }
        activity.setupStep("1")
    }

    /**
     * Checks a contract number for the given payment method; ValidContractCallback gets both the
     * lambda and the activity to report the result.
     */
    fun validContractNumber(
        activity: MainActivity,
        contract: String,
        paymentId: Int,
        callback: ((returnModel: ReturnModel) -> Unit)
    ) {
        val data = dataManager.getDataLogin_2()

        val reqBody = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdPessoaCliente" to data.pessoaCliente,
            "cdPessoaAutorizado" to data.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "nrContrato" to contract,
            "cdFormaPagamento" to paymentId
        )

        val envelope = GenericModel().getValidaContrato(reqBody)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)

        call.enqueue(ValidContractCallback(callback, activity))
    }
    /**
     * Flattens each authorization subform into a map of string parameters for later submission.
     * Each map starts with the client and authorized ids plus 21 empty classifier pairs, so every
     * expected key exists. Two subforms give autorizationCount 2 and two new maps, each holding 44
     * keys before field values overwrite some of them.
     */
    fun setAutorizations(formAut: ArrayList<ArrayList<FormAuthorization>>, clientId: String, authorizationId:  String) {
        var count = 0
        for (subformAut in formAut) {
            count ++
            val body = mutableMapOf<String,String> (
                "cdPessoaCliente" to clientId,
                "cdPessoaAutorizado" to authorizationId
            )

            for (i in 1..21) {
                body["dsClassificador$i"] = ""
                body["cdPessoaCampoLista$i"] = ""
            }

            for (authorization in subformAut) {
                // The field value defaults to an empty string when the list value is null.
                var dsPessoaCampoLista = authorization.dsPessoaCampoLista ?: ""

                // Verifica o tipo de campo
                when (authorization.cdTipoCampoFormato) {
                    // Address metadata is appended to the existing value, while phone metadata
                    // replaces it. For example, value "A" with metadata "B" gives "AB" for an
                    // address and "B" for a phone.
                    ClassificatorFormat.ADDRESS.type -> {
                        if (!authorization.metadata.isNullOrBlank()) {
                            dsPessoaCampoLista += authorization.metadata
                        }
                    }
                    ClassificatorFormat.PHONE.type -> {
                        if (!authorization.metadata.isNullOrBlank()) {
                            dsPessoaCampoLista = authorization.metadata
                        }
                    }
                }

                // Adiciona os dados no mapa `body`
                body[authorization.dsTipoCampo] = dsPessoaCampoLista
                // The list id is written only when an id key is given, under that key, as the
                // string form of cdPessoaCampoLista.
                if (authorization.dsIDTipoCampo != "" && authorization.dsIDTipoCampo !== null) {
                    body[authorization.dsIDTipoCampo] = "${authorization.cdPessoaCampoLista}"
                }
            }

            arrayFormAut.add(body)
        }
        autorizationCount = count
    }

    /**
     * Shows the push title and body, each empty when absent, and refreshes the menus once the
     * dialog is closed.
     */
    private fun alertAutorization(activity: MainActivity, push: PushMapper, redirect: String, type: String) {
        val title = push.title ?: ""
        val message = push.body ?: ""
        Utils.showBasicDialog(activity, title, "$message.") {
            activity.menuHelper.updateMenus()
        }
    }

    /**
     * Names not stored in requests are ignored; only GET_STATUS_RIDE is ever stored by this class.
     */
    fun cancelRequest(name: String) {
        if (requests.containsKey(name)) {
            requests[name]?.cancel()
        }
    }

    /**
     * Sends the passenger's position and accuracy level for a ride through the app-message
     * endpoint, not the generic one, and hands the outcome to ReplyPositionCallback.
     */
    fun replyPositionRequest(
        context: Context,
        rideId: String,
        lat: Double,
        lng: Double,
        accuracy: LocationAccuracy,
        callback: ((returnModel: ReturnModel) -> Unit)
    ) {

        val reqBody = mapOf(
            "cdCorrida" to rideId,
            "nrLatitude" to lat,
            "nrLongitude" to lng,
            "nrPrecisao" to accuracy.value
        )

        val envelope = GenericModel().retornoPosicaoPassageiro(reqBody)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsAppMensagem(envelope)

        call.enqueue(ReplyPositionCallback(callback, context))
    }

    fun contactCentral(context: Context) {

        var number: String? = null

        // A missing mode means "fone": only the exact value "link" opens a web page.
        val type = configService.getConfigWithName("modo_contato_central") ?: "fone"

        if(type == "link") {

            number = configService.getConfigWithName("link_contato_central") ?: ""

            if(number.isEmpty()) {
                Toast.makeText(context, "Link inválido", Toast.LENGTH_SHORT).show()
            }

            var uri: Uri? = null

            try {
                uri = Uri.parse(number)
            } catch (e: Exception) {}

            // Only http and https links are opened. Anything else, including an empty link with no
            // scheme, shows the invalid-link toast and stops.
            if(
                uri == null
                || !(uri.scheme == "http" || uri.scheme == "https")
            ) {
                Toast.makeText(context, "Link inválido", Toast.LENGTH_SHORT).show()
                return
            }

            val intent = Intent(Intent.ACTION_VIEW, uri)

            context.startActivity(intent)

            return
        }

        // Phone mode uses ACTION_DIAL, which shows the number in the dialer without placing the
        // call. A missing number still opens the dialer, just with no number filled in.
        number = configService.getConfigWithName("numero_telefonico")

        number = "tel: ${if(number.isNullOrEmpty()) "" else number}"

        val intent = Intent(Intent.ACTION_DIAL)

        intent.data = Uri.parse(number)

        context.startActivity(intent)
    }

    /**
     * ACTION_CALL dials straight away and needs the call permission; without it the
     * SecurityException is caught and nothing happens.
     */
    fun startCall(context: Context) {
        try {
            context.startActivity(Intent(
                Intent.ACTION_CALL,
                Uri.parse("tel: ${rideInfo.nrTelefone}")
            ))
        } catch (e: SecurityException) {}
    }

    /**
     * Calls the driver through a configured HTTP endpoint, using the passenger's phone as origin
     * and the ride's phone as destination. All five config values are required, or a setup warning
     * is shown and no request is made.
     */
    fun makeCallApi(context: Context) {
        val destinationPhone = rideInfo.nrTelefone
        val originPhone = dataManager.getDataLogin_2().celular

        var url = configService.getConfigWithName("url_api_ligacao") ?: ""
        val originPhoneParam = configService.getConfigWithName("param_tel_passageiro_api_ligacao") ?: ""
        val destinationPhoneParam = configService.getConfigWithName("param_tel_motorista_api_ligacao") ?: ""
        val tokenParam = configService.getConfigWithName("param_token_api_ligacao") ?: ""
        val token = configService.getConfigWithName("token_api_ligacao") ?: ""

        if(url.isEmpty()
            || originPhoneParam.isEmpty()
            || destinationPhoneParam.isEmpty()
            || tokenParam.isEmpty()
            || token.isEmpty()

        ) {
            Utils.showBasicDialog(
                context,
                context.resources.getString(R.string.attention),
                "A integração não foi configurada corretamente"
            ) {}

            return
        }

        // Fills each "name=" placeholder in the template with its value, then turns "&amp;" into
        // "&". For example, "x?o=&amp;d=" with params o and d becomes "x?o=111&d=222".
        url = url
                .replace(
                    "$originPhoneParam=",
                    "$originPhoneParam=$originPhone"
                ).replace(
                    "$destinationPhoneParam=",
                    "$destinationPhoneParam=$destinationPhone"
                ).replace(
                    "$tokenParam=",
                    "$tokenParam=$token"
                ).replace(
                    "&amp;",
                    "&"
                )

        // Duration 1 matches Toast.LENGTH_LONG.
        Toast.makeText(
            context,
            context.resources.getString(R.string.calling_driver),
            1
        ).show()

        // optString gives "" for a missing key, so a reply with no code counts as success. A reply
        // with any code other than "200" shows error_description, but only when that text is
        // present.
        val listener = com.android.volley.Response.Listener<String> { response ->
            JSONObject(response).apply {
                val code = optString("code")

                if(code.isNotEmpty() && code != "200") {
                    val error = optString("error_description")

                    if(error.isNotEmpty()) {
                        Utils.showBasicDialog(
                            context,
                            context.resources.getString(R.string.attention),
                            error
                        ) {}

                    }
                }
            }
        }
        // Any Volley error, such as no connection or an HTTP error status, shows only the failure
        // toast.
        val errorListener = com.android.volley.Response.ErrorListener {
            Toast.makeText(
                context,
                context.resources.getString(R.string.calling_driver_failed),
                1
            ).show()
        }

        val request = MakeCallRequest(
            url,
            listener,
            errorListener
        )

        // One Volley queue serves every call, so its threads are started once.
        val queue = callQueue ?: Volley.newRequestQueue(context.applicationContext).also { callQueue = it }
        queue.add(request)
    }

    /**
     * Opens the chat for the current ride with request code 2; the result comes back to the
     * activity's onActivityResult.
     */
    fun openChat(activity: Activity) {
        val idRide = currentIdRide.toInt()

        val intent = Intent(activity, ChatActivity::class.java)
        intent.putExtra("idRide", idRide)

        activity.startActivityForResult(intent, 2)
    }

    /**
     * Passes a ride with only cdCorrida set, serialized as JSON, and disables rating on the
     * details screen.
     */
    fun openInfo(activity: Activity) {
        val ride = RidesModel()
        ride.cdCorrida = currentIdRide.toInt()

        val intent = Intent(activity, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(ride))
        intent.putExtra("canRating", false)
        activity.startActivityForResult(intent, Constants.REQUEST_INFO_CODE)
    }

    fun checkCancel(activity: Activity) {

        val warning = "(${activity.resources.getString(R.string.cancel_fee_applies)})"

        // The fee warning appears only when the ride status is not 1 and the ride says a
        // cancellation fee applies.
        val cancelFee = if(
            rideInfo.cdStatus != 1
            && rideInfo.stTaxaCancelamento == "1"
        ) warning else ""

        val defaultCancelMsg = activity.resources.getString(R.string.cancel_ride_ask)

        // A custom confirmation message from the ride wins; a null or empty one falls back to the
        // default question.
        val cancelMsg = if(
            rideInfo.dsMsgConfirmaCancelamento == null
            || rideInfo.dsMsgConfirmaCancelamento.isNullOrEmpty()
        ) defaultCancelMsg
        else "${rideInfo.dsMsgConfirmaCancelamento}"

        // For example, status 2 with the fee flag "1" and no custom text gives the default
        // question, a newline and then the bracketed fee warning. With status 1, the text ends in
        // an empty line instead.
        val text = "$cancelMsg\n$cancelFee"

        val title = activity.resources.getString(R.string.cancel_ride)

        Utils.showConfirmDialog(
            activity,
            title,
            text,
            {
                // The id is read when the user confirms, not when the dialog is built, so it
                // reflects currentIdRide at that moment.
                val idRide = currentIdRide.toInt()
                val intent = Intent(activity, CancelActivity::class.java)
                intent.putExtra("idRide", idRide)
                activity.startActivityForResult(intent, Constants.REQUEST_CANCEL_CODE)
            },
            {}
        )
    }

    /**
     * Offers the given text to any app that accepts plain text, always through a chooser.
     */
    fun shareRide(context: Context, text: String) {

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            setType("text/plain");
        }

        val shareIntent = Intent.createChooser(intent, "Compartilhar viagem via...")

        context.startActivity(shareIntent)
    }
}
