/*
 * Loads the payment methods with attendanceService.getPayments and lists them by dsFormaPagamento.
 * A tap stores the chosen method in both selectedPayment and lastSelectedPayment on the shared
 * service, then returns RESULT_PAYMENT_CODE. The caller reads the choice from the service, not
 * from an intent.
 */
package net.midemex.ui.payment

import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestListBinding
import net.midemex.model.PaymentMethod
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * The payment methods offered to the user (or to the coupon's client) for the selected category;
 * the one picked becomes the ride's payment.
 */
class PaymentActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.payment)

        val attendanceService = (application as MvpApp).attendanceService
        attendanceService.getPayments(this) { returned ->
            val payments = returned.dataList.map { it as PaymentMethod }
            // A failed call or an empty list shows the no-data state and leaves the screen open
            // with no result set.
            if (!returned.success || payments.isEmpty()) {
                Utils.noData(this)
                return@getPayments
            }
            binding.listItems.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, payments.map { it.dsFormaPagamento })
            // The position indexes payments directly because the adapter's labels were mapped from
            // that same list in the same order.
            binding.listItems.setOnItemClickListener { _, _, position, _ ->
                attendanceService.selectedPayment = payments[position]
                attendanceService.lastSelectedPayment = payments[position]
                setResult(Constants.RESULT_PAYMENT_CODE)
                finish()
            }
            Utils.loaded(this)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
