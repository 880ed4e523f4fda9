/*
 * Callback through which the cancel screen closes after a cancellation.
 */
package net.midemex.ui.cancel

interface CancelMvpView {
    fun closeRunnig(msg: String, idRide: Int)
}
