package net.midemex.service

import android.os.Binder
import java.lang.ref.WeakReference

/**
 * Hands a bound client the service itself. The reference is weak so a binder kept by a client does
 * not keep a destroyed service alive.
 */
class LocalBinder<S>(service: S) : Binder() {
    private val serviceReference = WeakReference(service)

    fun getService(): S? = serviceReference.get()
}
