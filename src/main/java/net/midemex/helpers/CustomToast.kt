package net.midemex.helpers

import android.app.Activity
import android.view.Gravity
import android.widget.Toast
import net.midemex.databinding.CustomToastBinding

/**
 * Toast with the app's own look, for server messages.
 */
object CustomToast {

    @Suppress("DEPRECATION")
    fun getCustomToast(activity: Activity, message: String): Toast {
        val binding = CustomToastBinding.inflate(activity.layoutInflater)
        binding.textToast.text = message

        val toast = Toast(activity.applicationContext)
        toast.duration = Toast.LENGTH_LONG
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 120)
        toast.view = binding.root
        return toast
    }
}
