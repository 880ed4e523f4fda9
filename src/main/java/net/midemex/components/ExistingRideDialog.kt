package net.midemex.components

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import net.midemex.R
import net.midemex.adapter.showRideAddresses
import net.midemex.databinding.DialogExistingRideBinding

/**
 * Shown when a ride request finds one already open: positive follows that ride, negative requests
 * the new one anyway.
 */
class ExistingRideDialog : ConfirmDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val binding = DialogExistingRideBinding.inflate(requireActivity().layoutInflater)

        showRideAddresses(binding.textOrigin, binding.textDestination, args.getString(ARG_ORIGIN), args.getString(ARG_DESTINATION))
        binding.textDate.text = "${getString(R.string.date)}: ${args.getString(ARG_DATE)}"
        binding.textStatus.text = "Status: ${args.getString(ARG_STATUS)}"

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.already_have_ride)
            .setView(binding.root)
            .setPositiveButton(R.string.view_ride) { _, _ -> positiveAction() }
            .setNegativeButton(R.string.request) { _, _ -> negativeAction() }
            .create()
    }

    companion object {
        private const val ARG_DATE = "date"
        private const val ARG_ORIGIN = "origin"
        private const val ARG_DESTINATION = "destination"
        private const val ARG_STATUS = "status"

        fun newInstance(date: String, origin: String, destination: String, status: String) =
            ExistingRideDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_DATE, date)
                    putString(ARG_ORIGIN, origin)
                    putString(ARG_DESTINATION, destination)
                    putString(ARG_STATUS, status)
                }
            }
    }
}
