/*
 * Fetches the list of point-of-interest address types from the web service and shows it in a list,
 * reporting the chosen item to the hosting activity. The activity receives selections through the
 * Callbacks interface, which is attached in onAttach and cleared in onDetach. newInstance stores
 * an AddressType in the arguments, and onCreate reads it back. Once the view exists, onViewCreated
 * sets the action bar title and starts the request. The asynchronous response then builds the
 * adapter or switches the layout to its no-data state.
 */
package net.midemex.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.transition.MaterialSharedAxis
import net.midemex.R
import net.midemex.adapter.PointInteresAddressTypeListAdapter
import net.midemex.components.AddressType
import net.midemex.databinding.FragmentSelectPoiTypeBinding
import net.midemex.model.GenericModel
import net.midemex.model.PointInterestAddressTypeModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectPoiTypeFragment: Fragment() {
    /**
     * This is null while the fragment is detached, or when the host does not implement Callbacks,
     * so a selection then does nothing.
     */
    private var callbacks: Callbacks? = null

    private lateinit var addressType: AddressType

    lateinit var binding: FragmentSelectPoiTypeBinding

    lateinit var listAdapter: PointInteresAddressTypeListAdapter

    interface Callbacks {
        fun onPoiTypeSelected(pointInterestAddressType: PointInterestAddressTypeModel)
        fun onCancelFlow()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The as? cast gives null instead of throwing when the host activity does not implement
        // Callbacks.
        callbacks = context as? Callbacks
    }

    companion object {
        private const val ARG_ADDRESS_TYPE = "arg_address_type"

        /**
         * The fragment must be created here, because onCreate calls requireArguments and asserts
         * non-null, and a fragment built without this argument throws.
         */
        fun newInstance(addressType: AddressType) = SelectPoiTypeFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_ADDRESS_TYPE, addressType)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)

        // API 33 and later use the typed getSerializable overload, while older versions cast the
        // result of the deprecated untyped call. Both paths throw if the argument is missing.
        addressType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getSerializable(ARG_ADDRESS_TYPE, AddressType::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                requireArguments().getSerializable(ARG_ADDRESS_TYPE) as AddressType
            }
    }

    override fun onDetach() {
        callbacks = null;
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSelectPoiTypeBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the host is not an AppCompatActivity. The title is only set when that
        // activity has a support action bar.
        requireActivity().let {
            (it as AppCompatActivity).supportActionBar?.let { actionBar ->
                actionBar.title = getString(R.string.interest_spots)
            }
        }

        // This runs on every view creation, so a fragment restored from the back stack fetches the
        // list again.
        getPoiTypes()
    }

    private fun onClickedType(type: PointInterestAddressTypeModel) {
        callbacks?.onPoiTypeSelected(type)
    }

    private fun getPoiTypes() {
        // The request envelope is built from a fixed one-entry map. Its payload is logged before
        // the call is queued.
        val requestEnvelope: RequestGenericEnvelope =
            GenericModel().getTipoEnderecoPontoInteresse(mapOf("nrVersaoApp" to "8.50"))

        val call: Call<GenericResponseEnvelope?>? =
            RetrofitGenerator.getBaseInterfaceApi().requestWsApp(requestEnvelope)
        Log.d(
            "getTipoEnderecoPontoInteresse",
            requestEnvelope.body.getTipoEnderecoPontoInteresse.dataAttribute,
        )
        call?.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                // body() is null for a non-successful HTTP response, and that case leads to the
                // same no-data state as a failure.
                val generic = response.body()
                if (generic != null) {
                    val getTipoEnderecoPontoInteresseResult =
                        generic.body.getTipoEnderecoPontoInteresseResponse.getTipoEnderecoPontoInteresseResult

                    // An empty result shows no data and returns early, so the adapter and layout
                    // manager are never set.
                    if (getTipoEnderecoPontoInteresseResult.isEmpty()) {
                        Utils.noData(binding.root)
                        return
                    }

                    // Each click on an item goes through onClickedType to the host's
                    // onPoiTypeSelected.
                    listAdapter =
                        PointInteresAddressTypeListAdapter(getTipoEnderecoPontoInteresseResult) {
                            onClickedType(it)
                        }

                    binding.listRecyclerview.let {
                        it.layoutManager = LinearLayoutManager(it.context)
                        it.adapter = listAdapter
                    }

                    Utils.loaded(binding.root)

                } else {
                    Utils.noData(binding.root)
                }
            }

            // Network or conversion errors are not reported separately. They show the same no-data
            // state as an empty result.
            override fun onFailure(call: Call<GenericResponseEnvelope?>, t: Throwable) {
                Utils.noData(binding.root)
            }
        })
    }
}
