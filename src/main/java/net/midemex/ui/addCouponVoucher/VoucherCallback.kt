/*
 * Turns the getVoucher response into a ReturnModel for the caller's lambda. A voucher present in
 * the body gives success with the voucher as the only element of dataList. A missing voucher gives
 * the invalid-code message. A network failure is logged and gives the generic failure message.
 */
package net.midemex.ui.addCouponVoucher

import android.app.Activity
import android.util.Log
import net.midemex.R
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of getVoucher: a valid code comes back as the CouponVoucher in dataList[0]; no voucher
 * means the code is invalid.
 */
class VoucherCallback(
    private val callback: (ReturnModel) -> Unit,
    private val activity: Activity
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        // The safe-call chain makes a null body, envelope or result count as an invalid code
        // instead of throwing.
        val voucher = response.body()?.body?.getVoucherResponse?.getVoucherResult
        if (voucher != null) {
            callback(ReturnModel(true, "", dataList = arrayListOf(voucher)))
        } else {
            callback(ReturnModel(false, activity.getString(R.string.invalid_coupon_voucher)))
        }
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        Log.e("getVoucher", t.message.toString())
        callback(ReturnModel(false, activity.getString(R.string.operation_failed)))
    }
}
