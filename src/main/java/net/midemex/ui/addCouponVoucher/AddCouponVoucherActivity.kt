/*
 * The screen takes a coupon or voucher code and asks the presenter's getVoucher to check it. While
 * the call runs, it shows progress and disables submit. The answer arrives in the lambda passed
 * from sendCode: a failure is shown as a toast, and a success finishes the screen with
 * RESULT_ADD_COUPON_VOUCHER_CODE and the CouponVoucher under "couponVoucher". The presenter is
 * attached once in onCreate, before the button can trigger a request.
 */
package net.midemex.ui.addCouponVoucher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestCodeBinding
import net.midemex.model.CouponVoucher
import net.midemex.util.Constants

/**
 * A coupon or voucher code; a valid one makes its client pay the rides asked for with it.
 */
class AddCouponVoucherActivity : AppCompatActivity(), AddCouponVoucherMvpView {

    lateinit var binding: ActivityRequestCodeBinding
    private lateinit var mPresenter: AddCouponVoucherPresenter<AddCouponVoucherMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.add_coupon_voucher)
        binding.editCode.setHint(R.string.coupon_voucher_code)

        // Attached before the submit listener is set, so every sendCode call finds a presenter
        // that already has this view.
        mPresenter = AddCouponVoucherPresenter((application as MvpApp).dataManager)
        mPresenter.onAttach(this)

        binding.btnSubmit.setOnClickListener { sendCode() }
    }

    private fun sendCode() {
        // Trimmed first, so a code of only spaces is refused by the empty check and never sent.
        val code = binding.editCode.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, R.string.enter_coupon_voucher_code, Toast.LENGTH_SHORT).show()
            return
        }
        binding.progressBar.visibility = View.VISIBLE
        // Disabling submit keeps a second request from starting while one is pending; the callback
        // re-enables it on success and on failure alike.
        binding.btnSubmit.isEnabled = false
        mPresenter.getVoucher(this, code) { returned ->
            binding.progressBar.visibility = View.GONE
            binding.btnSubmit.isEnabled = true
            if (!returned.success) {
                Toast.makeText(this, returned.message, Toast.LENGTH_LONG).show()
                return@getVoucher
            }
            // On success the first element of dataList must be a CouponVoucher, because the cast
            // throws on anything else.
            setResult(Constants.RESULT_ADD_COUPON_VOUCHER_CODE, Intent().putExtra("couponVoucher", returned.dataList[0] as CouponVoucher))
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
