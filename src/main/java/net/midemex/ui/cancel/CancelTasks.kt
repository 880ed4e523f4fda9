package net.midemex.ui.cancel

import android.app.Dialog
import android.content.Intent
import android.util.Log
import net.midemex.R
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the loading state of the reasons list; runs on the main thread.
 */
fun cancelOptionsBlock(presenter: CancelPresenter<*>) {
    Utils.waiting(presenter.mActivity.window.decorView)
}

/**
 * Answer of corridaTrocaStatus: a cancelled ride closes the screen with result 35 and the ride id,
 * anything else keeps it open with the server's message.
 */
fun cancelRideCallback(
    progressDialog: Dialog,
    activity: CancelActivity,
    presenter: CancelPresenter<*>,
    idRide: Int
) = object : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        progressDialog.dismiss()
        val result = response.body()?.body?.corridaTrocaStatusResponse?.corridaTrocaStatusResult
        if (result?.status == "1") {
            activity.setResult(35, Intent().putExtra("idRide", idRide))
            activity.finish()
        } else {
            val msg = if (result?.msg.isNullOrEmpty()) activity.getString(R.string.operation_failed) else result!!.msg
            Utils.showBasicDialog(activity, activity.getString(R.string.attention), msg) {}
        }
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        Log.e("cancelRide", t.message.toString())
        progressDialog.dismiss()
        Utils.showBasicDialog(activity, activity.getString(R.string.attention), activity.getString(R.string.operation_failed)) {}
    }
}
