/*
 * Contract for loading a ride's chat and sending new messages.
 */
package net.midemex.ui.chat

import android.app.Activity

interface ChatMvpPresenter<V : ChatMvpView> {
    fun getChatMessages(activity: Activity)
    fun sendChatMessage(activity: ChatActivity, message: String, idRide: Int)
}
