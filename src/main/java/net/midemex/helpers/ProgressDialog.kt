package net.midemex.helpers

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import net.midemex.databinding.DialogProgressBinding
import net.midemex.databinding.DialogWaitingPaymentBinding

/**
 * Loading dialogs shared by the screens; each call builds a new dialog that the caller shows and
 * dismisses.
 */
object ProgressDialog {

    fun progressDialog(context: Activity): Dialog {
        val dialog = Dialog(context)
        // requestWindowFeature must come before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(DialogProgressBinding.inflate(context.layoutInflater).root)
        // A transparent window, so only the layout's own shape shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside touches do not close it; only the caller's dismiss does.
        dialog.setCancelable(false)
        return dialog
    }

    /**
     * The buttons only run the actions; the dialog stays until the payment is settled and the
     * caller dismisses it. Callers hide btnPositive/btnNegative while no action applies.
     */
    fun waitingPaymentProgressDialog(
        context: Activity,
        message: String,
        onPositive: () -> Unit,
        onNegative: () -> Unit
    ): Dialog {
        val binding = DialogWaitingPaymentBinding.inflate(context.layoutInflater)
        binding.textMessage.text = message
        binding.btnPositive.setOnClickListener { onPositive() }
        binding.btnNegative.setOnClickListener { onNegative() }

        val dialog = Dialog(context)
        // Same order rule as in progressDialog; this dialog keeps the default window background.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)
        dialog.setCancelable(false)
        return dialog
    }
}
