package net.midemex.service

import android.os.Binder

/**
 * Hands a bound client the service itself.
 */
class LocalBinder<S>(private val service: S) : Binder() {
    /**
     * Only a client in the same process gets the service object itself.
     */
    fun getService(): S = service
}
