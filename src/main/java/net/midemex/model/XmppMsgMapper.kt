package net.midemex.model

/**
 * A ride event pushed over XMPP as XML, read with GsonXml.
 */
class XmppMsgMapper {
    /**
     * Null when absent; PushMapper turns a null status, id or c2 into "".
     */
    var status: String? = null
    var id: String? = null
    var c0: String? = null
    var c1: String? = null
    var c2: String? = null
    var dt: String? = null
    var title: String? = null
    var body: String? = null

    // The XML as received.
    var cValues: String? = null
}
