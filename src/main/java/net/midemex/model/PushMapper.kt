package net.midemex.model

import java.io.Serializable

/**
 * A ride event as SolicitationService handles it. Serializable because it also arrives as an
 * intent extra.
 */
class PushMapper(message: XmppMsgMapper) : Serializable {
    /**
     * status, id and c2 are never null and become "" when missing; the other fields keep null.
     */
    val status: String = message.status ?: ""
    // Ride id.
    val id: String = message.id ?: ""
    // Meaning depends on the status, e.g. sender and text of a chat message.
    val c0: String? = message.c0
    val c1: String? = message.c1
    val c2: String = message.c2 ?: ""
    val dt: String? = message.dt
    val title: String? = message.title
    val body: String? = message.body
}
