/*
 * Binds each ChatModel's user, text and time into a chat row and aligns its bubble by gravity
 * inside its frame. updateData appends to the list passed in by the caller, not a copy, and
 * inserts only the new row.
 */
package net.midemex.adapter

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import net.midemex.databinding.ListItemChatBinding
import net.midemex.model.ChatModel

/**
 * Messages of the ride chat; the driver's messages (status 17, as pushed) sit on the left, the
 * passenger's own on the right.
 */
class ChatListAdapter(
    val chatList: ArrayList<ChatModel>,
    private val activity: Activity
) : RecyclerView.Adapter<ChatListAdapter.ViewHolder>() {

    class ViewHolder(val binding: ListItemChatBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemChatBinding.inflate(activity.layoutInflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = chatList[position]
        holder.binding.textUser.text = message.dsUsuario
        holder.binding.textMessage.text = message.dsMsg
        holder.binding.textTime.text = message.hrMsg
        (holder.binding.bubble.layoutParams as FrameLayout.LayoutParams).gravity =
            if (message.cdStatus == DRIVER_MESSAGE) Gravity.START else Gravity.END
    }

    override fun getItemCount(): Int = chatList.size

    fun updateData(message: ChatModel) {
        chatList.add(message)
        // The new message's index is the old size, so with three messages the insert is at
        // position 3.
        notifyItemInserted(chatList.size - 1)
    }

    companion object {
        const val DRIVER_MESSAGE = 17
    }
}
