package net.midemex.ui.base

import android.app.Activity
import android.app.Dialog
import android.util.Log
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of an operation the user waits for behind progressDialog, whose result (picked from the
 * Body) is a status row: status "1" runs onSuccess, anything else shows the server's message.
 */
fun statusCallback(
    progressDialog: Dialog,
    activity: Activity,
    result: (GenericResponseEnvelope.Body) -> GenericModel?,
    onSuccess: () -> Unit
) = object : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        // Both callbacks dismiss the dialog first, so it never stays up over the answer's message.
        progressDialog.dismiss()
        // A missing body, envelope or result row all give null here, which counts as failure
        // below.
        val row = response.body()?.body?.let(result)
        if (row?.status == "1") {
            onSuccess()
        } else {
            val msg = if (row?.msg.isNullOrEmpty()) activity.getString(R.string.operation_failed) else row.msg
            Utils.showBasicDialog(activity, activity.getString(R.string.attention), msg) {}
        }
    }

    // No answer at all gets only the generic message. The cause goes to the log.
    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        Log.e(activity.localClassName, t.message.toString())
        progressDialog.dismiss()
        Utils.showBasicDialog(activity, activity.getString(R.string.attention), activity.getString(R.string.operation_failed)) {}
    }
}
