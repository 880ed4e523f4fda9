package net.midemex.ui.chat

import android.app.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.midemex.model.ChatModel
import net.midemex.ui.base.statusCallback

/**
 * Answer of registraMsgApp: a message the server took is added to the chat as the passenger's
 * own, timed now; otherwise the server's message is shown.
 */
fun sendChatMessageCallback(
    progressDialog: Dialog,
    activity: ChatActivity,
    message: String,
    presenter: ChatPresenter<*>
) = statusCallback(progressDialog, activity, { it.registraMsgAppResponse?.registraMsgAppResult }) {
    val chatModel = ChatModel()
    chatModel.dsMsg = message
    // Shown under the signed-in user's name.
    chatModel.dsUsuario = presenter.dataManager.dataLogin_2.nome
    // Timed on the phone's clock when the server's answer arrived, for example 14:05, not when
    // Send was tapped.
    chatModel.hrMsg = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    presenter.insertMessage(chatModel, activity)
}
