package net.midemex.ui.chat

import android.app.Dialog
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.midemex.R
import net.midemex.model.ChatModel
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of registraMsgApp: a message the server took is added to the chat as the passenger's
 * own, timed now; otherwise the server's message is shown.
 */
fun sendChatMessageCallback(
    progressDialog: Dialog,
    activity: ChatActivity,
    message: String,
    presenter: ChatPresenter<*>
) = object : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        progressDialog.dismiss()
        val result = response.body()?.body?.registraMsgAppResponse?.registraMsgAppResult
        if (result?.status == "1") {
            val chatModel = ChatModel()
            chatModel.dsMsg = message
            chatModel.dsUsuario = presenter.dataManager.dataLogin_2.nome
            chatModel.hrMsg = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            presenter.insertMessage(chatModel, activity)
        } else {
            val msg = if (result?.msg.isNullOrEmpty()) activity.getString(R.string.operation_failed) else result!!.msg
            Utils.showBasicDialog(activity, activity.getString(R.string.attention), msg) {}
        }
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        Log.e("sendChatMessage", t.message.toString())
        progressDialog.dismiss()
        Utils.showBasicDialog(activity, activity.getString(R.string.attention), activity.getString(R.string.operation_failed)) {}
    }
}
