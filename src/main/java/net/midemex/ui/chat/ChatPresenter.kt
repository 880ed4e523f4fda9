/*
 * Drives a ride's chat screen. getChatMessages binds the chat list kept by the application's
 * solicitationService to list_recyclerview and scrolls to the newest entry. sendChatMessage posts
 * the text with the user, branch and ride identifiers, and passes the reply to
 * sendChatMessageCallback along with this presenter. insertMessage appends through the adapter and
 * stores the adapter's list back in solicitationService. recyclerView and listAdapter are
 * lateinit, so getChatMessages must run before insertMessage.
 */
package net.midemex.ui.chat

import android.app.Activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ChatListAdapter
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.ChatModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

class ChatPresenter<V : ChatMvpView>(dataManager: DataManager) :
    BasePresenter<V>(dataManager), ChatMvpPresenter<V> {

    private val TAG = "TAG_CHAT_PRESENTER"
    private var myList: ArrayList<ChatModel> = ArrayList()
    lateinit var recyclerView: RecyclerView
    lateinit var listAdapter: ChatListAdapter

    override fun getChatMessages(activity: Activity) {
        val solicitationService =
            (activity.application as MvpApp).solicitationService
        // The chat history lives in solicitationService, so the screen is rebuilt from whatever it
        // holds.
        myList = solicitationService.arrayChat
        recyclerView = activity.findViewById(R.id.list_recyclerview)

        listAdapter = ChatListAdapter(myList, activity)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = listAdapter
        // Jumps to the last index, so with five messages it scrolls to position 4.
        recyclerView.scrollToPosition(solicitationService.arrayChat.size - 1)

        Utils.loaded(activity)
    }

    override fun sendChatMessage(
        activity: ChatActivity,
        message: String,
        idRide: Int
    ) {
        val progressDialog = ProgressDialog.progressDialog(activity)
        // The dialog is shown before the request and passed to the callback with the activity and
        // the message text.
        progressDialog.show()

        val configService =
            (activity.application as MvpApp).configService
        val dataLogin = dataManager.dataLogin_2

        val params = mapOf(
            Pair("cdPessoaUsuario", dataLogin.id),
            Pair("cdPessoaCliente", dataLogin.pessoaCliente),
            Pair("cdPessoaAutorizado", dataLogin.pessoaAutorizado),
            Pair("dsUsuario", dataLogin.email),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdCorrida", idRide),
            Pair("dsMsg", message),
            Pair("cdApp", configService.cdApp)
        )

        val envelope = GenericModel().registraMsgApp(params)

        RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(envelope).enqueue(
                sendChatMessageCallback(progressDialog, activity, message,
                    this)
            )
    }

    fun insertMessage(message: ChatModel, activity: Activity) {
        val solicitationService =
            (activity.application as MvpApp).solicitationService

        listAdapter.updateData(message)
        // Writes the adapter's list back so that solicitationService holds the appended message
        // the next time getChatMessages builds the screen.
        solicitationService.arrayChat = listAdapter.chatList
        recyclerView.scrollToPosition(solicitationService.arrayChat.size - 1)
    }
}
