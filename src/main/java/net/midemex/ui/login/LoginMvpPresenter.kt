/*
 * Contract of the e-mail login presenter: a login from a data map, or an anonymous login sent as a
 * prepared envelope.
 */
package net.midemex.ui.login

import android.app.Activity
import net.midemex.request.generic.RequestGenericEnvelope

interface LoginMvpPresenter<V : LoginMvpView> {
    fun startLogin(data: Map<String, Any>, activity: Activity)
    fun sendAnonymousLogin(activity: Activity, model: RequestGenericEnvelope)
}
