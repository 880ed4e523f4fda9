/*
 * Shows points of interest of one category near a given address and hands the tapped one to the
 * host screen. `newInstance` packs an address type, a point-of-interest category and a base
 * address into the arguments, and `onCreate` reads them back. `onViewCreated` sets the toolbar
 * title, binds the list adapter and starts `getAddress`. That method sends the category and
 * coordinates through Retrofit and, when the reply arrives, fills two lists in matching order: the
 * raw results and their display models. A tap's position is looked up in the raw list and passed
 * to the host's `Callbacks`.
 */
package net.midemex.fragments

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.transition.MaterialSharedAxis

import net.midemex.R
import net.midemex.adapter.ListAdapter
import net.midemex.components.AddressType
import net.midemex.databinding.FragmentSelectPoiAddressBinding
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.PointInterestAddressModel
import net.midemex.model.PointInterestAddressTypeModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.pointInterest.PoiAddressResult
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectPoiAddressFragment : Fragment() {

    private lateinit var addressType: AddressType
    private lateinit var poiType: PointInterestAddressTypeModel
    private lateinit var baseAddress: AddressModel

    lateinit var binding: FragmentSelectPoiAddressBinding
    private var callbacks: Callbacks? = null
    /**
     * Kept in the same order as `resultList`, so adapter position i is also the index of the
     * matching raw result.
     */
    private var addressList: MutableList<AddressModel> = mutableListOf()
    private var resultList: ArrayList<PointInterestAddressModel> = arrayListOf()
    lateinit var listAdapter: ListAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Safe cast: if the host does not implement `Callbacks`, this stays null and taps do
        // nothing.
        callbacks = (context as? Callbacks)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)

        // API 33+ uses the typed overload, and older versions cast. A missing argument throws on
        // either path, and `requireArguments` throws if no bundle was set, so the fragment has to
        // be built through `newInstance`.
        addressType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getSerializable(
                ARG_ADDRESS_TYPE,
                AddressType::class.java
            )!!
        } else {
            requireArguments().getSerializable(
                ARG_ADDRESS_TYPE
            ) as AddressType
        }

        poiType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getSerializable(
                ARG_POI_TYPE_ID,
                PointInterestAddressTypeModel::class.java
            )!!
        } else {
            requireArguments().getSerializable(
                ARG_POI_TYPE_ID
            ) as PointInterestAddressTypeModel
        }

        baseAddress = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getSerializable(
                ARG_BASE_ADDRESS,
                AddressModel::class.java
            )!!
        } else {
            requireArguments().getSerializable(
                ARG_BASE_ADDRESS
            ) as AddressModel
        }
    }

    override fun onDetach() {
        // Dropping the host reference here makes any later tap a no-op instead of a call into a
        // detached activity.
        callbacks = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSelectPoiAddressBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().let {
            (it as AppCompatActivity).supportActionBar?.let { supportActionBar ->
                supportActionBar.title = when (poiType.CdTipoEnderecoPontoInteresse) {
                    1 -> getString(R.string.shopping_and_comercial)
                    2 -> getString(R.string.restaurants)
                    3 -> getString(R.string.services)
                    4 -> getString(R.string.airports)
                    else -> poiType.DsTipoEnderecoPontoInteresse
                }
            }
        }

        // The adapter starts on the empty list, and each click lambda forwards only the item
        // index.
        listAdapter = ListAdapter(addressList) { _, i ->
            onClickedAddress(i)
        }

        binding.listRecyclerview.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = listAdapter
            addItemDecoration(
                DividerItemDecoration(
                    binding.listRecyclerview.context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        // Runs whenever the view is created, so coming back from the back stack fetches the list
        // again.
        getAddress()
    }

    private fun getAddress() {
        // Request map placed into the envelope: a fixed app version value, the category code, and
        // the base address's coordinates and country code.
        val request = mapOf(
            "nrVersaoApp" to "8.50",
            "cdTipoEnderecoPontoInteresse" to poiType.CdTipoEnderecoPontoInteresse,
            "nrLatitude" to baseAddress.lat,
            "nrLongitude" to baseAddress.lng,
            "cdPais" to baseAddress.countryCod
        )

        val envelope = GenericModel().getEnderecosPontoInteresse(request)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsApp(envelope)
        Log.d("getEnderecosPontoInteresse", envelope.body.getEnderecosPontoInteresse.dataAttribute)
        // The request runs asynchronously, and the results below are applied when the callback
        // fires.
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // Both lists are cleared together so indexes stay aligned, then the empty state is
                // shown.
                resultList.clear()
                addressList.clear()
                listAdapter.updateData(addressList)
                Utils.noData(binding.root)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                // A null body, such as from an HTTP error, only shows the empty state and leaves
                // the previous lists untouched.
                response.body()?.let {
                    resultList.clear()
                    val data = it.body.getEnderecosPontoInteresseResponse.getEnderecosPontoInteresseResult
                    // `resultList` becomes the server's list itself, and `addressList` becomes a
                    // new object. The adapter keeps its old reference, so it only sees the new
                    // data through `updateData`.
                    resultList = data
                    addressList = mutableListOf()

                    if (data.isEmpty()) {
                        Utils.noData(binding.root)
                        listAdapter.updateData(addressList)
                        // Because `let` is inline, this `return` leaves `onResponse` entirely and
                        // skips the loaded state.
                        return
                    }

                    // Maps each result in order into a display model. The country code is turned
                    // into a string, and the coordinates are wrapped in a `Location` for
                    // `setLatLng`.
                    data.forEach { adm ->
                        addressList.add(
                            AddressModel("").apply {
                                id = adm.CdEnderecoPontoInteresse
                                place = adm.DsNome
                                number = adm.DsNumero
                                neighborhood = adm.DsBairro
                                city = adm.DsCidade
                                state = adm.DsEstado
                                countryCod = adm.CdPais.toString()
                                completeAddress = adm.DsEnderecoCompleto
                                zipCode = adm.NrCep
                                // This is the adapter package's `AddressType`, not the
                                // `components` type held in the field of the same name.
                                addressType = net.midemex.adapter.AddressType.PLACES
                                setLatLng(Location("").apply {
                                    latitude = adm.NrLatitude
                                    longitude = adm.NrLongitude
                                })
                            }
                        )
                    }
                    listAdapter.updateData(addressList)
                    Utils.loaded(binding.root)
                } ?: Utils.noData(binding.root)
            }
        })
    }

    private fun onClickedAddress(position: Int) {
        // The position is valid as an index into `resultList` only because both lists were filled
        // in the same order.
        callbacks?.onAddressSelected(PoiAddressResult(resultList[position]))
    }

    companion object {
        private const val ARG_ADDRESS_TYPE = "arg_address_kind"
        private const val ARG_POI_TYPE_ID = "arg_poi_type_id"
        private const val ARG_BASE_ADDRESS = "arg_base_address"

        /**
         * Serializes all three values under the keys that `onCreate` requires.
         */
        fun newInstance(addressType: AddressType, type: PointInterestAddressTypeModel, baseAddress: AddressModel) = SelectPoiAddressFragment().apply {
            this.arguments = Bundle().apply {
                putSerializable(ARG_ADDRESS_TYPE, addressType)
                putSerializable(ARG_POI_TYPE_ID, type)
                putSerializable(ARG_BASE_ADDRESS, baseAddress)
            }
        }
    }

    /**
     * Contract the host activity implements to receive the chosen point of interest.
     */
    interface Callbacks {
        fun onAddressSelected(address: PoiAddressResult)
        fun onCancelFlow()
    }
}
