package net.midemex.fragments

import android.app.Dialog
import android.util.Log
import net.midemex.R
import net.midemex.model.ReturnModel
import net.midemex.model.RidesModel
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of listaCorridaSubAgendada: the passengers already on the shared ride, each a map with
 * "name" and "data" (label/data pairs), shown before joining it.
 */
class SubscribeRideCallback(
    private val progressDialog: Dialog,
    private val fragment: ShareOthersScheduleFragment,
    private val ride: RidesModel
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        progressDialog.dismiss()
        val result = response.body()?.ResponseData as ReturnModel?
        if (result != null && result.success) {
            val passengers = ArrayList<Map<String, Any>>()
            @Suppress("UNCHECKED_CAST")
            result.dataList.forEach { passengers.add(it as Map<String, Any>) }
            fragment.showPassengersDialog(ride, passengers)
        } else {
            val context = fragment.requireContext()
            val msg = if (result?.message.isNullOrEmpty()) context.getString(R.string.operation_failed) else result.message
            Utils.showBasicDialog(context, context.getString(R.string.attention), msg) {}
        }
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        Log.e("subscribeRide", t.message.toString())
        progressDialog.dismiss()
        val context = fragment.requireContext()
        Utils.showBasicDialog(context, context.getString(R.string.attention), context.getString(R.string.operation_failed)) {}
    }
}
