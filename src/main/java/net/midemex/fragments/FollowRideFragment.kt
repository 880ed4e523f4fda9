/*
 * Shows the state of a ride as a panel that slides in and out, built from one view binding with
 * three layouts (searching, vehicle on the way, in progress) chosen by the ride's cdStatus. The
 * host passes an InProgressModel to updateInfo, which hides all three groups, shows one and fills
 * its texts, images and payment row, calling updateStartEnd to fill the matching origin and
 * destination views. Back, cancel and more-options buttons exist in several copies across the
 * layouts and forward to callbacks set by the host, the latter two passing the solicitation
 * service's current ride id. binding exists only after onCreateView, so toggle, updateInfo,
 * updateStartEnd and toggleWarning must be called after it.
 */
package net.midemex.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.FragmentFollowRideBinding
import net.midemex.model.InProgressModel
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.util.Utils

class FollowRideFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    lateinit var binding: FragmentFollowRideBinding
    lateinit var solicitationService: SolicitationService
    lateinit var configService: ConfigService
    /**
     * Callbacks assigned by the host; while one is null, clicks on the matching buttons do
     * nothing.
     */
    var onBack: (() -> Unit)? = null
    var onCancelRide: ((String) -> Unit)? = null
    var onMoreOptions: ((String) -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both services come from the MvpApp application object, so the fragment must run inside
        // that application or the cast fails.
        solicitationService = (activity?.application as MvpApp).solicitationService
        configService = (activity?.application as MvpApp).configService
        // Arguments exist only when the fragment is built through newInstance; otherwise both
        // params stay null.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFollowRideBinding.inflate(inflater, container, false)
        // Pads the root's bottom by the system-bar inset so the panel's content stays above the
        // navigation bar, keeping the other padding from the layout; returning CONSUMED stops the
        // insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                systemInsets.bottom
            )
            WindowInsetsCompat.CONSUMED
        }
        // Each layout has its own back button, and all copies share one handler so the visible
        // group behaves the same.
        listOf(binding.btnBack, binding.btnBack1, binding.btnBack2)
            .forEach {
                it.setOnClickListener {
                    onBack?.let { f -> f() }
                }
            }
        listOf(binding.btnCancelRide, binding.btnCancelRide1)
            .forEach {
                it.setOnClickListener {
                    // The ride id is read when the button is clicked, not when the listener is
                    // set, so it follows later changes to currentIdRide.
                    onCancelRide?.let { f -> f(solicitationService.currentIdRide) }
                }
            }
        listOf(binding.btnMoreOptions, binding.btnMoreOptions1, binding.btnMoreOptions2)
            .forEach {
                it.setOnClickListener {
                    onMoreOptions?.let { f -> f(solicitationService.currentIdRide) }
                }
            }
        return binding.root
    }


    companion object {

        /**
         * Stores both strings in the argument bundle, which Android restores when it re-creates
         * the fragment, and onCreate reads them back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FollowRideFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    /**
     * Slides the root in or out over 500 ms through Utils, forwarding onEnd so the caller can act
     * once the animation ends.
     */
    fun toggle(show: Boolean, onEnd: (() -> Unit)? = null) {
        if (show) {
            Utils.slideUp(binding.root, 500L, onEnd)
        } else {
            Utils.slidDownHide(binding.root, 500L, onEnd)
        }
    }

    /**
     * Picks the address views of the layout that matches the status: 1 and 51 use the base set, 2,
     * 3 and 19 the set suffixed 1, and 4 only tvGoingTo2. Any other status gives nulls, so the
     * safe calls below update nothing; for status 4 only the destination line is updated because
     * no origin or marker views are mapped.
     */
    fun updateStartEnd(rideInfo: InProgressModel) {
        val tvGoingTo: TextView? = when (rideInfo.cdStatus) {
            1 -> binding.tvGoingTo
            2, 3 -> binding.tvGoingTo1
            4 -> binding.tvGoingTo2
            19 -> binding.tvGoingTo1
            51 -> binding.tvGoingTo

            else -> null
        }
        val tvDepartingFrom: TextView? = when (rideInfo.cdStatus) {
            1 -> binding.tvDepartingFrom
            2, 3 -> binding.tvDepartingFrom1
            19 -> binding.tvDepartingFrom1
            51 -> binding.tvDepartingFrom
            else -> null
        }
        val ivStart: ImageView? = when (rideInfo.cdStatus) {
            1 -> binding.ivStart
            2, 3 -> binding.ivStart1
            19 -> binding.ivStart1
            51 -> binding.ivStart
            else -> null
        }
        val ivMiddle: ImageView? = when (rideInfo.cdStatus) {
            1 -> binding.ivMiddle
            2, 3 -> binding.ivMiddle1
            19 -> binding.ivMiddle1
            51 -> binding.ivMiddle
            else -> null
        }
        val ivEnd: ImageView? = when (rideInfo.cdStatus) {
            1 -> binding.ivEnd
            2, 3 -> binding.ivEnd1
            19 -> binding.ivEnd1
            51 -> binding.ivEnd
            else -> null
        }

        // With a destination, the start marker gets the icon_address_start_1 background and the
        // middle and end markers and destination line are shown; without one, icon_address_start_0
        // is used and only the start marker stays visible.
        if (!rideInfo.dsEnderecoDestino.isNullOrEmpty()) {
            ivStart?.setBackgroundResource(R.drawable.icon_address_start_1)
            tvGoingTo?.visibility = View.VISIBLE
            ivMiddle?.visibility = View.VISIBLE
            ivEnd?.visibility = View.VISIBLE
            ivStart?.visibility = View.VISIBLE
            tvGoingTo?.setText(makeAddressBold(R.string.going_to, rideInfo.dsEnderecoDestino))
        } else {
            ivStart?.setBackgroundResource(R.drawable.icon_address_start_0)
            tvGoingTo?.visibility = View.GONE
            ivMiddle?.visibility = View.GONE
            ivEnd?.visibility = View.GONE
            ivStart?.visibility = View.VISIBLE
        }
        // The origin line is filled in both branches, so dsEnderecoOrigem must occur in its
        // formatted text for makeAddressBold to work.
        tvDepartingFrom?.setText(makeAddressBold(R.string.departing_from, rideInfo.dsEnderecoOrigem))
    }
    // Bolds the label text that precedes the address
    fun makeAddressBold(
        rawText: Int,
        addressText: String
    ): SpannableString {
        // The resource is formatted with the address as its argument and then searched for it;
        // bold runs from index 0 up to two characters before the address. For a text like "Going
        // to: Main St", the address starts at 10 and bold covers indices 0 to 7 ("Going to"),
        // leaving ": " plain. If the address is not found (-1), is empty (0) or starts before
        // index 2, the end falls below the start and setSpan throws IndexOutOfBoundsException.
        val newText: String = getString(rawText, addressText)
        val startIndexToBold = newText.indexOf(addressText)
        val spannableString = SpannableString(newText)
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            startIndexToBold - 2,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * Sets all three groups to GONE first so that only the group for the current status is
     * visible, whatever was shown before. Statuses 1 and 51 show the searching group with payment
     * and estimate, 2, 19 and 3 the on-the-way group with driver and vehicle, 4 the in-progress
     * group, and any other status only the searching title.
     */
    fun updateInfo(rideInfo: InProgressModel, statusDescription: String) {
        binding.groupSearchingTaxi.visibility = View.GONE
        binding.groupTaxiOnTheWay.visibility = View.GONE
        binding.groupInProgress.visibility = View.GONE
        when(rideInfo.cdStatus) {
            1 -> {
                binding.groupSearchingTaxi.visibility = View.VISIBLE
                binding.titleWaitingVehicle.setText(statusDescription)
                binding.tvStatusDescription.setText(resources.getString(R.string.providing_a_car, "Coopera\u00e7o"))
                updateStartEnd(rideInfo)
                // resId is null only when the fragment has no context; an unknown drawable name
                // makes getIdentifier return 0 rather than null.
                val resId = context?.resources?.getIdentifier(
                    getPaymentImageClass(rideInfo.dsFormaPagamentoIcone), "drawable", context?.packageName
                )
                if (resId != null) {
                    binding.ivPayment.setImageResource(resId)
                }
                binding.tvPayedWith.setText(resources.getString(R.string.payed_with, rideInfo.dsFormaPagamento))
                // The currency symbol comes from the "moeda_padrao" config and falls back to "R$"
                // when it is absent; e.g. a vlEstimado printed as 25.0 shows "R$ 25.0".
                val currency = configService.getConfigWithName("moeda_padrao") ?: "R$"
                binding.tvRideEstimate.setText("$currency ${rideInfo.vlEstimado}")
                // The estimate is hidden only when stMostraValorCategoria is exactly "0"; null or
                // any other value shows it.
                binding.tvRideEstimate.visibility = if (rideInfo.stMostraValorCategoria == "0") View.GONE else View.VISIBLE
            }
            2, 19 -> {
                binding.groupTaxiOnTheWay.visibility = View.VISIBLE
                binding.titleTaxiOnTheWay.setText(statusDescription)
                updateStartEnd(rideInfo)
                val message = resources.getString(R.string.wait_a_moment)
                // Branch order matters: "-1" and empty estimatedTime take precedence over the
                // ride's forecast type, and only cdTipoCorridaInfoPrevisao "M" selects the
                // driver-estimate wording; otherwise the estimate goes into time_estimated.
                val timeMsg = when {
                    solicitationService.estimatedTime == "-1" -> {
                        resources.getString(R.string.please_wait_taxi_coming)
                    }

                    solicitationService.estimatedTime == "" -> {
                        resources.getString(R.string.please_wait)
                    }

                    rideInfo.cdTipoCorridaInfoPrevisao == "M" -> {
                        resources.getString(
                            R.string.time_estimated_by_driver,
                            solicitationService.estimatedTime
                        )
                    }

                    else -> {
                        resources.getString(
                            R.string.time_estimated,
                            solicitationService.estimatedTime
                        )
                    }
                }
                // Picasso loads the photo asynchronously, showing icon_profile2 until it arrives
                // and scaling it to fit within 350 by 350 pixels.
                Picasso.get().load(rideInfo.dsMotoristaFotoURL)
                    .placeholder(R.drawable.icon_profile2)
                    .resize(350, 350)
                    .centerInside()
                    .into(binding.ivDriver)
                // Keeps the driver's person code on the image view's tag next to the photo.
                binding.ivDriver?.tag = rideInfo.cdPessoaMotorista
                binding.tvDriverName.setText(rideInfo.dsMotoristaNome)
                // Plate, make and model are joined with single spaces into one line.
                binding.tvPlateModel.setText(
                    rideInfo.dsVeiculoPlaca + " " + rideInfo.dsVeiculoMarca + " " + rideInfo.dsVeiculoModelo
                )
                binding.tvVehicleColor.setText(rideInfo.dsVeiculoCor)
                binding.tvStatusDetail.setText(timeMsg)
            }
            // Status 3 reuses the on-the-way layout but shows the awaiting_boarding text instead
            // of a time estimate.
            3 -> {
                binding.groupTaxiOnTheWay.visibility = View.VISIBLE
                binding.titleTaxiOnTheWay.setText(statusDescription)
                updateStartEnd(rideInfo)
                val message = resources.getString(R.string.awaiting_boarding)
                Picasso.get().load(rideInfo.dsMotoristaFotoURL)
                    .placeholder(R.drawable.icon_profile2)
                    .resize(350, 350)
                    .centerInside()
                    .into(binding.ivDriver)
                binding.ivDriver?.tag = rideInfo.cdPessoaMotorista
                binding.tvDriverName.setText(rideInfo.dsMotoristaNome)
                binding.tvPlateModel.setText(
                    rideInfo.dsVeiculoPlaca + " " + rideInfo.dsVeiculoMarca + " " + rideInfo.dsVeiculoModelo
                )
                binding.tvVehicleColor.setText(rideInfo.dsVeiculoCor)
                binding.tvStatusDetail.setText(message)
            }
            // Status 4 fills the second driver card (ivDriver2 and the views suffixed 2) and sets
            // no title, payment or estimate.
            4 -> {
                binding.groupInProgress.visibility = View.VISIBLE
                updateStartEnd(rideInfo)
                Picasso.get().load(rideInfo.dsMotoristaFotoURL)
                    .placeholder(R.drawable.icon_profile2)
                    .resize(350, 350)
                    .centerInside()
                    .into(binding.ivDriver2)
                binding.ivDriver2?.tag = rideInfo.cdPessoaMotorista
                binding.tvDriverName2.setText(rideInfo.dsMotoristaNome)
                binding.tvPlateModel2.setText(
                    rideInfo.dsVeiculoPlaca + " " + rideInfo.dsVeiculoMarca + " " + rideInfo.dsVeiculoModelo
                )
                binding.tvVehicleColor2.setText(rideInfo.dsVeiculoCor)
            }
            // Status 51 fills the same views as status 1, except that the description ends up
            // showing driver_arrive_scheduled_time.
            51 -> {
                binding.groupSearchingTaxi.visibility = View.VISIBLE
                binding.titleWaitingVehicle.setText(statusDescription)
                binding.tvStatusDescription.setText(resources.getString(R.string.providing_a_car, "Coopera\u00e7o"))
                binding.tvStatusDescription.setText(getString(R.string.driver_arrive_scheduled_time))
                updateStartEnd(rideInfo)
                val resId = context?.resources?.getIdentifier(
                    getPaymentImageClass(rideInfo.dsFormaPagamentoIcone), "drawable", context?.packageName
                )
                if (resId != null) {
                    binding.ivPayment.setImageResource(resId)
                }
                binding.tvPayedWith.setText(resources.getString(R.string.payed_with, rideInfo.dsFormaPagamento))
                val currency = configService.getConfigWithName("moeda_padrao") ?: "R$"
                binding.tvRideEstimate.setText("$currency ${rideInfo.vlEstimado}")
                binding.tvRideEstimate.visibility = if (rideInfo.stMostraValorCategoria == "0") View.GONE else View.VISIBLE
            }
            else -> {
                // Unknown statuses fall back to the searching group with only its title updated.
                binding.groupSearchingTaxi.visibility = View.VISIBLE
                binding.titleWaitingVehicle.setText(statusDescription)
            }
        }
    }

    // Maps a payment icon class to its drawable name, defaulting to the credit icon
    fun getPaymentImageClass(iconClass: String): String {
        // Matching is case-sensitive, so for example "Pix" falls through to icon_pay_credit.
        return when (iconClass) {
            "credit" -> "icon_pay_credit"
            "pix" -> "icon_pay_pix"
            "debit" -> "icon_pay_debit"
            "mbway" -> "icon_pay_mbway"
            "money" -> "icon_pay_money"
            "voucher" -> "icon_pay_voucher"
            "multibanco" -> "icon_pay_multibanco"
            "instant" -> "icon_pay_instant"
            else -> "icon_pay_credit"
        }
    }

    /**
     * One flag drives both warning texts; the second copies the first's visibility so both layouts
     * agree.
     */
    fun toggleWarning(noDriverPosition: Boolean) {
        binding.textDriverOffline.visibility = if (noDriverPosition) View.VISIBLE else View.GONE
        binding.textDriverOffline2.visibility = binding.textDriverOffline.visibility
    }
}
