/*
 * Shows one ride's chat messages and sends new ones. onCreate builds the presenter, asks it for
 * the existing messages, registers chatReceiver, and sets chatOpen on the service; onDestroy
 * clears chatOpen and unregisters the receiver. Messages from broadcasts and messages the server
 * accepted both reach the list through the presenter's insertMessage.
 */
package net.midemex.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityChatBinding
import net.midemex.model.ChatModel
import net.midemex.service.SolicitationService
import net.midemex.util.Constants

/**
 * Chat with the driver of the ride in idRide. While it is open, SolicitationService hands new
 * messages to it (chatOpen) through the chat-message broadcast.
 */
class ChatActivity : AppCompatActivity(), ChatMvpView {

    lateinit var binding: ActivityChatBinding
    private lateinit var presenter: ChatPresenter<ChatMvpView>
    private lateinit var solicitationService: SolicitationService
    private var idRide = 0

    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extra must be a ChatModel; any other type fails the cast.
            presenter.insertMessage(intent.getSerializableExtra("message") as ChatModel, this@ChatActivity)
        }
    }

    companion object {
        /**
         * Set by each onCreate, so getInstance returns the most recently created chat screen.
         */
        private lateinit var instance: ChatActivity

        fun getInstance(): ChatActivity = instance
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.chat)
        instance = this

        idRide = intent.getIntExtra("idRide", 0)
        solicitationService = (application as MvpApp).solicitationService

        presenter = ChatPresenter((application as MvpApp).dataManager)
        presenter.onAttach(this)
        presenter.getChatMessages(this)

        // RECEIVER_NOT_EXPORTED restricts the receiver to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this, chatReceiver, IntentFilter(Constants.CHAT_MESSAGE_RECEIVER), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        solicitationService.chatOpen = true

        binding.btnSend.setOnClickListener {
            val message = binding.edtMessage.text.toString().trim()
            // Input that is only whitespace trims to empty and is rejected before any request is
            // made.
            if (message.isEmpty()) {
                binding.edtMessage.error = getString(R.string.field_required)
                return@setOnClickListener
            }
            presenter.sendChatMessage(this, message, idRide)
            // The box is cleared at once; the message joins the list only when
            // sendChatMessageCallback sees status "1".
            binding.edtMessage.text.clear()
        }
    }

    override fun onDestroy() {
        solicitationService.chatOpen = false
        // Matches the registration in onCreate, so the receiver stays registered for the whole
        // life of the screen.
        unregisterReceiver(chatReceiver)
        super.onDestroy()
    }
}
