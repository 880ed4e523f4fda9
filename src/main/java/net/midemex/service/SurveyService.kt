package net.midemex.service

import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The survey a category asks the passenger to answer before a ride is requested.
 */
class SurveyService(private val dataManager: DataManager) {

    // The survey's questions, as the server sent them, for the survey screen
    val surveyArray = ArrayList<Any>()

    /**
     * Fetches survey cdEnquete. On success dataList holds its questions, as the maps of the
     * server's JSON; a survey without questions is a failure.
     */
    fun getSurvey(cdEnquete: Int, callback: (ReturnModel) -> Unit) {
        // Every field of the request is a fixed value except the survey id and the logged-in user.
        val data = mapOf(
            "cdEnquete" to cdEnquete,
            "cdPessoaUsuario" to dataManager.dataLogin_2.id,
            "cdTipoOrigem" to "6",
            "cdFilial" to "449"
        )

        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().getEnquete(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    // A missing body counts as a failure, the same as an unsuccessful answer or
                    // one with no questions.
                    val result = response.body()?.ResponseData as ReturnModel?
                    if (result == null || !result.success || result.dataList.isEmpty()) {
                        // The server's message goes to the caller when it sent one, otherwise an
                        // empty message.
                        callback(ReturnModel(false, result?.Mensagem ?: ""))
                        return
                    }
                    callback(result)
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    // A network failure carries no message at all.
                    callback(ReturnModel(false, ""))
                }
            })
    }

    /**
     * Replaces the questions rather than appending, so a second survey never mixes with the first.
     */
    fun setSurveyArray(questions: ArrayList<Any>) {
        surveyArray.clear()
        surveyArray.addAll(questions)
    }
}
