package net.midemex.model

/**
 * A vehicle position pushed over XMPP as JSON, read with Gson.
 */
class XmppMapper {
    /**
     * Null when the JSON lacks them, while fx and tv stay 0 instead.
     */
    var lt: Double? = null
    var lg: Double? = null
    // Driver person and branch codes.
    var cp: String? = null
    var cf: String? = null
    // Heading in degrees.
    var cs: String? = null
    var fx: Int = 0
    // Vehicle type: 1 car, 2 motorcycle, 3 tow truck.
    var tv: Int = 0
    // "279" while the vehicle is in dispute.
    var st: String? = null
}
