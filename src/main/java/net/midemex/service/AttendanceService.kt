package net.midemex.service

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.enums.AuthorizationType
import net.midemex.helpers.CustomToast
import net.midemex.helpers.MapHelper
import net.midemex.model.Category
import net.midemex.model.CouponVoucher
import net.midemex.model.GenericModel
import net.midemex.model.PaymentMethod
import net.midemex.model.PreferenceModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.ResponseGenericEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Serviço responsável por centralizar toda a lógica de negócio relacionada a atendimentos
 * Este serviço gerencia estados de atendimentos, preferências, pagamentos, categorias e estimativas
 */
class AttendanceService(private val dataManager: DataManager, private val configService: ConfigService) {

    // Estados relacionados a categorias
    var categorySelected: Category? = null
    var hasCategories: Boolean = false

    // Estados relacionados ao endereço e confirmação
    var confirmedAddress = false
    var confirmedFixedPrice = false

    // Estados relacionados a agendamento
    var isSchedule: Boolean = false
    var scheduledDate = Date()

    // Estados relacionados a preferências
    var loadedPreferences = false

    // Estados relacionados a pagamentos
    var selectedPayment: PaymentMethod? = null
    var lastSelectedPayment: PaymentMethod? = null
    var showCreditCardMenu = false

    // Estados relacionados a vouchers
    var selectedCouponVoucher: CouponVoucher? = null

    // Estados relacionados a estimativas
    var isEstimatedValue: Boolean = false
    var estimatedValue: String = ""
    var estimatedDistance: String = ""
    var cdTaximeterValueEstimated: String = ""

    // Estados relacionados a autorizações
    var showAuthorizationsMenu: Boolean = false

    // Listas
    var listPreferences = ArrayList<PreferenceModel>()
    var selectedPreferences = ArrayList<PreferenceModel>()
    var lastPreferencesList = ArrayList<PreferenceModel>()

    /**
     * Reseta o estado do atendimento
     * @param resetSchedule Se true, também reseta o estado de agendamento
     */
    fun reset(resetSchedule: Boolean = false) {
        // Copies the current selections into lastPreferencesList before they are cleared below, so
        // they survive the reset. The list is not cleared here, so it keeps growing across resets
        // until resetSelections() runs.
        lastPreferencesList.addAll(selectedPreferences)

        // The schedule flag is kept by default. scheduledDate is never reset here.
        if (resetSchedule) {
            isSchedule = false
        }

        categorySelected = null
        selectedPreferences.clear()
        isEstimatedValue = false
        confirmedAddress = false
        confirmedFixedPrice = false
    }

    /**
     * Reseta apenas as seleções do usuário (pagamento e preferências anteriores)
     */
    fun resetSelections() {
        // Clears lastPreferencesList, which reset() never clears, so this is the only place the
        // carried-over preferences are dropped.
        selectedPayment = null
        lastPreferencesList.clear()
    }

    /**
     * Reseta a seleção de categoria
     */
    fun resetCategorySelection() {
        categorySelected = null
    }

    /**
     * Obtém a lista de preferências disponíveis
     * @param activity Activity para exibir mensagens de erro
     * @return ReturnModel com resultado da requisição
     */
    suspend fun getPreferences(activity: Activity?): ReturnModel = suspendCancellableCoroutine { cont ->
        selectedPreferences.clear()
        
        val dataLogin = dataManager.dataLogin_2
        var cdPessoaCliente = dataLogin.pessoaCliente
        var cdPessoaAutorizado = dataLogin.pessoaAutorizado

        // Ajusta os IDs para voucher se aplicável
        selectedCouponVoucher?.let {
            cdPessoaCliente = it.clientId
            cdPessoaAutorizado = it.authorizationId
        }

        val bodyParams = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to cdPessoaCliente,
            "cdPessoaAutorizado" to cdPessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "nrVersao" to "8.50",
            "cdAtendimentoCategoria" to getCdCategorySelected()
        )
        val requestEnv = GenericModel().getAtendimentoPreferencia(bodyParams)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(requestEnv)

        // Permite cancelar a requisição caso a coroutine seja cancelada
        cont.invokeOnCancellation {
            if (!call.isCanceled) call.cancel()
        }

        call.enqueue(object : Callback<ResponseGenericEnvelope> {
            override fun onResponse(call: Call<ResponseGenericEnvelope>, response: Response<ResponseGenericEnvelope>) {
                if (response.isSuccessful && response.body()?.ResponseData != null) {
                    val returnObj = response.body()!!.ResponseData as ReturnModel

                    // Erro is a string flag. toBoolean() is true only for "true"
                    // (case-insensitive), so any other non-null value counts as success. A null
                    // Erro throws here.
                    if (returnObj.Erro!!.toBoolean()) {
                        // Exibe mensagem de erro (API ou genérica)
                        val formattedMessage = returnObj.Mensagem ?: activity?.getString(R.string.server_error)
                        if (activity != null && formattedMessage != null) {
                            CustomToast.getCustomToast(activity, formattedMessage).show()
                        }
                        
                        // Cria um ReturnModel de erro para a continuação
                        cont.resume(ReturnModel().apply {
                            Erro = "true"
                            Mensagem = formattedMessage
                        })
                        return
                    }

                    try {
                        listPreferences.clear()
                        val gson = Gson()

                        if (returnObj.Retorno != null) {
                            var data = returnObj.Retorno!!.get("oObjeto")

                            if (data != null) {
                                // oObjeto may arrive as a list or as a single object. It is
                                // round-tripped through Gson into a JsonElement so it can be
                                // deserialized with the PreferenceModel type.
                                val jsonElement: JsonElement = if (data is ArrayList<*>) {
                                    gson.toJsonTree(data).getAsJsonArray()
                                } else {
                                    gson.toJsonTree(data).getAsJsonObject()
                                }
                                val preferenceArrayList = object : TypeToken<List<PreferenceModel?>?>() {}.type
                                // Replaces listPreferences with the list Gson produced instead of
                                // filling the cleared one.
                                listPreferences = gson.fromJson(jsonElement, preferenceArrayList)
                            }
                        }
                        
                        // Garante que temos uma resposta válida mesmo se a lista estiver vazia
                        if (listPreferences.isEmpty()) {
                            cont.resume(ReturnModel().apply {
                                Erro = "false"
                                Retorno = HashMap()
                            })
                        } else {
                            cont.resume(returnObj)
                        }
                    } catch (error: Exception) {
                        error.printStackTrace()
                        activity?.let { CustomToast.getCustomToast(it, it.getString(R.string.server_error)).show() }
                        cont.resume(ReturnModel().apply {
                            Erro = "true"
                            Mensagem = activity?.getString(R.string.server_error)
                        })
                    }
                } else {
                    // Erro de rede/API
                    activity?.let { CustomToast.getCustomToast(it, it.getString(R.string.server_error)).show() }
                    cont.resume(ReturnModel().apply {
                        Erro = "true"
                        Mensagem = activity?.getString(R.string.server_error)
                    })
                }
            }

            override fun onFailure(call: Call<ResponseGenericEnvelope>, t: Throwable) {
                // Falha de conexão/execução
                activity?.let { CustomToast.getCustomToast(it, it.getString(R.string.server_error)).show() }
                // Only a transport failure resumes with an exception. Every other error path
                // resumes normally with Erro = "true", so callers must handle both.
                cont.resumeWithException(t)
            }
        })
    }

    /**
     * Verifica se uma preferência está selecionada
     * @param preference Preferência a ser verificada
     * @return true se a preferência está na lista de selecionadas ou nas últimas selecionadas
     */
    fun preferenceIsSelected(preference: PreferenceModel): Boolean {
        var isSelected = selectedPreferences.find { it == preference }
        if (isSelected == null) {
            // Falls back to matching by cdAtendimentoPreferencia, not by equality. This lets a
            // preference kept from an earlier reset show as selected even when it is a different
            // object from the freshly loaded one.
            isSelected = lastPreferencesList.find { it.cdAtendimentoPreferencia == preference.cdAtendimentoPreferencia }
        }
        return isSelected != null
    }

    /**
     * Adiciona uma preferência à lista de selecionadas
     * @param preference Preferência a ser adicionada
     */
    fun addPreference(preference: PreferenceModel) {
        // Skips preferences that are already equal to one in the list, so selectedPreferences
        // holds no duplicates.
        val preferenceAlreadySelected = selectedPreferences.find { it == preference }
        if (preferenceAlreadySelected == null) {
            selectedPreferences.add(preference)
        }
    }

    /**
     * Remove uma preferência da lista de selecionadas
     * @param preference Preferência a ser removida
     */
    fun removePreference(preference: PreferenceModel) {
        selectedPreferences.remove(preference)
    }

    /**
     * Verifica se um método de pagamento ainda existe
     * @param paymentMethod Método de pagamento a ser verificado
     * @return ReturnModel indicando se o pagamento existe ou não
     */
    suspend fun checkIfPaymentExists(paymentMethod: PaymentMethod?): ReturnModel = suspendCancellableCoroutine { cont ->
        val dataLogin = dataManager.dataLogin_2
        var cdPessoaCliente = dataLogin.pessoaCliente
        var cdPessoaAutorizado = dataLogin.pessoaAutorizado

        // Ajusta os IDs para voucher se aplicável
        selectedCouponVoucher?.let {
            cdPessoaCliente = it.clientId
            cdPessoaAutorizado = it.authorizationId
        }

        val bodyParams = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to cdPessoaCliente,
            "cdPessoaAutorizado" to cdPessoaAutorizado,
            "cdPerfil" to dataLogin.perfil,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "nrVersao" to "8.50",
            "cdAtendimentoCategoria" to getCdCategorySelected()
        )

        val requestEnv = GenericModel().getFormaPagamento(bodyParams)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(requestEnv)

        // Permite cancelar a requisição caso a coroutine seja cancelada
        cont.invokeOnCancellation {
            if (!call.isCanceled) call.cancel()
        }

        call.enqueue(object : Callback<ResponseGenericEnvelope> {
            override fun onResponse(call: Call<ResponseGenericEnvelope>, response: Response<ResponseGenericEnvelope>) {
                // A null paymentMethod has nothing to verify and resumes with a default
                // ReturnModel whatever the response was.
                if (paymentMethod != null) {
                    if (response.isSuccessful && response.body() != null) {
                        val result = response.body()!!.ResponseData
                        if (result == null) {
                            cont.resume(ReturnModel().apply {
                                Erro = "true"
                                Mensagem = "Server Error"
                            })
                        } else {
                            val resultReturn = result as ReturnModel

                            if (resultReturn.Erro!!.toBoolean()) {
                                cont.resume(ReturnModel().apply {
                                    Erro = "true"
                                    Mensagem = "Server Error"
                                })
                                return
                            }

                            try {
                                val listPaymentMethods = ArrayList<PaymentMethod>()
                                val gson = Gson()

                                if (resultReturn.Retorno != null) {
                                    val data = resultReturn.Retorno!!.get("oObjeto")
                                    if (data != null) {
                                        val jsonElement: JsonElement = if (data is ArrayList<*>) {
                                            gson.toJsonTree(data).asJsonArray
                                        } else {
                                            gson.toJsonTree(data).asJsonObject
                                        }
                                        val type = object : TypeToken<List<PaymentMethod?>?>() {}.type
                                        listPaymentMethods.addAll(gson.fromJson(jsonElement, type))
                                    }
                                }

                                // Verifica se o pagamento selecionado ainda existe
                                if (listPaymentMethods.find { paymentMethod == it } == null) {
                                    cont.resume(ReturnModel().apply {
                                        Erro = "true"
                                        Mensagem = "Server Error"
                                    })
                                } else {
                                    cont.resume(ReturnModel())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                cont.resume(ReturnModel().apply {
                                    Erro = "true"
                                    Mensagem = "Server Error"
                                })
                            }
                        }
                    } else {
                        cont.resume(ReturnModel().apply {
                            Erro = "true"
                            Mensagem = "Server Error"
                        })
                    }
                } else {
                    cont.resume(ReturnModel())
                }
            }

            override fun onFailure(call: Call<ResponseGenericEnvelope>, t: Throwable) {
                // Network failures resume with the exception rather than an error model.
                cont.resumeWithException(t)
            }
        })
    }

    /**
     * Callback para obtenção da lista de formas de pagamento
     * @param callback Função a ser executada com o resultado da requisição
     */
    fun getPayments(activity: Activity, callback: (ReturnModel) -> Unit) {
        val dataLogin = dataManager.dataLogin_2
        var cdPessoaCliente = dataLogin.pessoaCliente
        var cdPessoaAutorizado = dataLogin.pessoaAutorizado
        var cdTipoPessoaAutorizado = ""

        // Ajusta os IDs para voucher se aplicável
        selectedCouponVoucher?.let {
            // cdTipoPessoaAutorizado is sent only for COUPON authorizations and stays "" for every
            // other case, including when no voucher is selected.
            if (it.authorizationType === AuthorizationType.COUPON) cdTipoPessoaAutorizado = it.authorizationType.type
            cdPessoaCliente = it.clientId
            cdPessoaAutorizado = it.authorizationId
        }

        val bodyParams = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to cdPessoaCliente,
            "cdPessoaAutorizado" to cdPessoaAutorizado,
            "cdPerfil" to dataLogin.perfil,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "nrVersao" to "8.50",
            "cdAtendimentoCategoria" to getCdCategorySelected(),
            "cdTipoPessoaAutorizado" to cdTipoPessoaAutorizado
        )

        val requestEnv = GenericModel().getFormaPagamento(bodyParams)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(requestEnv)
            .enqueue(object : Callback<ResponseGenericEnvelope> {
                override fun onResponse(call: Call<ResponseGenericEnvelope>, response: Response<ResponseGenericEnvelope>) {
                    if (response.isSuccessful && response.body() != null) {
                        val result = response.body()!!.ResponseData
                        if (result == null) {
                            CustomToast.getCustomToast(activity, activity.getString(R.string.server_error)).show()
                            // Cria um ReturnModel de erro e executa o callback
                            callback(ReturnModel().apply {
                                Erro = "true"
                            })
                        } else {
                            val resultReturn = result as ReturnModel

                            if (resultReturn.Erro!!.toBoolean()) {
                                // Shows the server's own message on an API error. A null Mensagem
                                // throws here.
                                CustomToast.getCustomToast(activity, resultReturn.Mensagem!!).show()
                                callback(resultReturn)
                                return
                            }

                            // Executa o callback
                            callback(resultReturn)
                        }
                    } else {
                        CustomToast.getCustomToast(activity, activity.getString(R.string.server_error)).show()
                        // Cria um ReturnModel de erro e executa o callback
                        callback(ReturnModel().apply {
                            Erro = "true"
                        })
                    }
                }

                // Transport failures still invoke the callback with Erro = "true" but show no
                // toast, unlike the other error paths.
                override fun onFailure(call: Call<ResponseGenericEnvelope>, t: Throwable) {
                    // Em caso de erro, ainda executa o callback para continuar o fluxo
                    callback(ReturnModel().apply {
                        Erro = "true"
                    })
                }
            })
    }

    /**
     * Obtém a estimativa de valor para uma corrida
     * @param callback Função a ser executada com o resultado da requisição
     */
    fun getEstimatedRate(activity: Activity, mapHelper: MapHelper, callback: (ReturnModel) -> Unit) {
        val calculaEstimativa = configService.getConfigWithName("calcula_estimativa")
        // Runs only when the config is absent or parses to true. Any other value makes the method
        // return without ever invoking the callback, so callers must not wait on it.
        if (calculaEstimativa != null && !calculaEstimativa.toBoolean()) return

        val dataLogin = dataManager.dataLogin_2
        val destinationAddressModel = mapHelper.destinationAddressModel
        // The reference time is the scheduled date for scheduled rides and the current time
        // otherwise. It is formatted as, for example, "05/03/2024 14:30".
        val currentTime = SimpleDateFormat("dd/MM/yyyy HH:mm").format(
            if (isSchedule) scheduledDate else Date()
        )

        val bodyParams = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdAtendimentoPreferencia" to 0,
            "nrLatOrigem" to mapHelper.initAddressModel.lat,
            "nrLngOrigem" to mapHelper.initAddressModel.lng,
            "nrLatDestino" to if (destinationAddressModel.isSet) destinationAddressModel.lat else 0,
            "nrLngDestino" to if (destinationAddressModel.isSet) destinationAddressModel.lng else 0,
            "dtReferencia" to currentTime
        )

        // With no destination set, no request is made and the callback is never invoked. The
        // destination coordinates above fall back to 0 only so the map can be built.
        if (destinationAddressModel.isSet) {
            val requestEnv = GenericModel().getTaximetroValorEstimado(bodyParams)
            // Uses a 60 timeout argument, unlike the other calls in this class, which use the
            // default interface.
            RetrofitGenerator.getBaseInterfaceApi(60).requestWS(requestEnv)
                .enqueue(object : Callback<ResponseGenericEnvelope> {
                    override fun onResponse(
                        call: Call<ResponseGenericEnvelope>, response: Response<ResponseGenericEnvelope>
                    ) {
                        if (response.isSuccessful && response.body() != null) {
                            val result = response.body()!!.ResponseData
                            if (result == null) {
                                CustomToast.getCustomToast(activity, activity.getString(R.string.server_error)).show()
                                // Cria um ReturnModel de erro e executa o callback
                                callback(ReturnModel().apply {
                                    Erro = "true"
                                })
                            } else {
                                callback(result as ReturnModel)
                            }
                        } else {
                            CustomToast.getCustomToast(activity, activity.getString(R.string.server_error)).show()
                            // Cria um ReturnModel de erro e executa o callback
                            callback(ReturnModel().apply {
                                Erro = "true"
                            })
                        }
                    }

                    override fun onFailure(call: Call<ResponseGenericEnvelope>, t: Throwable) {
                        CustomToast.getCustomToast(activity, activity.getString(R.string.server_error)).show()
                        // Cria um ReturnModel de erro e executa o callback
                        callback(ReturnModel().apply {
                            Erro = "true"
                        })
                    }
                })
        }
    }

    /**
     * Obtém o código da categoria selecionada
     * @return ID da categoria selecionada ou 0 se nenhuma categoria estiver selecionada
     */
    fun getCdCategorySelected(): Int {
        // Returns 0 when no category is selected, and that 0 is sent as cdAtendimentoCategoria in
        // the requests above.
        return if (categorySelected != null) categorySelected!!.CdAtendimentoCategoria else 0
    }

    /**
     * Obtém uma string com os IDs das preferências selecionadas, separados por | para envio a API
     * @return String contendo os IDs das preferências selecionadas
     */
    fun getPreferencesString(): String {
        var preferencesString = ""
        val preferencesListSize = lastPreferencesList.size
        if (preferencesListSize > 0) {
            // A single preference returns its bare id with no separator. For example, one
            // preference with id 12 gives "12".
            if (preferencesListSize == 1) return lastPreferencesList[0].cdAtendimentoPreferencia.toString()
            // Ids are joined with "|" and no trailing separator. For example, ids 3, 7 and 12 give
            // "3|7|12". An empty list returns "".
            for ((index, preference) in lastPreferencesList.withIndex()) {
                preferencesString += preference.cdAtendimentoPreferencia
                if (index < preferencesListSize - 1) {
                    preferencesString += "|"
                }
            }
        }
        return preferencesString
    }

    /**
     * Filtra a lista de preferências existentes contra uma nova lista
     * @param lastPreferences Lista de preferências para filtrar
     * @return Lista filtrada de preferências que existem na lista completa
     */
    fun filterExistingPreferences(lastPreferences: ArrayList<PreferenceModel>): ArrayList<PreferenceModel> {
        val filteredList = ArrayList<PreferenceModel>()
        for (preference in lastPreferences) {
            for (existingPreference in listPreferences) {
                if (existingPreference.cdAtendimentoPreferencia == preference.cdAtendimentoPreferencia) {
                    // Adds the instance from listPreferences rather than the old one. Later
                    // equality checks such as preferenceIsSelected() and removePreference() then
                    // compare against the current server objects.
                    filteredList.add(existingPreference)
                }
            }
        }
        // Rewrites the caller's list in place with the matching entries from listPreferences. It
        // also returns the same filtered items as a new list. Entries whose id no longer exists
        // are dropped, and a duplicated id in either list adds one copy per match.
        lastPreferences.clear()
        lastPreferences.addAll(filteredList)
        return filteredList
    }

}
