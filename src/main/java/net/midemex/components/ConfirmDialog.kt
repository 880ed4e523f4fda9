package net.midemex.components

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Two-button dialog; the actions are set with setOnPositive/setOnNegative after newInstance.
 */
open class ConfirmDialog : DialogFragment() {

    protected var positiveAction: () -> Unit = {}
    protected var negativeAction: () -> Unit = {}

    fun setOnPositive(action: () -> Unit) {
        positiveAction = action
    }

    fun setOnNegative(action: () -> Unit) {
        negativeAction = action
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ -> positiveAction() }
            .setNegativeButton(args.getString(ARG_NEGATIVE)) { _, _ -> negativeAction() }
            .create()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_NEGATIVE = "negative"

        fun newInstance(title: String, message: String, positiveText: String, negativeText: String) =
            ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                    putString(ARG_POSITIVE, positiveText)
                    putString(ARG_NEGATIVE, negativeText)
                }
            }
    }
}
