/*
 * Lists the login's favourite addresses and hands the chosen one back as address extras.
 * getFavorites sends listaCorridaFavorito, and each result row becomes an AddressModel through
 * AddressService.setObjectAddress. The rows are stored in favorites, in the same order as the
 * adapter. A tap picks favorites[position], and pickFavorite closes with RESULT_ADDRESS_CODE.
 */
package net.midemex.ui.favorites

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestListBinding
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AddressService
import net.midemex.util.Constants
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's favourite addresses, saved from earlier rides; the one picked becomes the origin.
 */
class FavoritesActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestListBinding
    /**
     * Shares its order with the adapter rows built from completeAddress, so a click position
     * indexes it directly.
     */
    private var favorites: List<AddressModel> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.favorites)

        // Until the answer arrives the list has no rows, so the empty favorites list is never
        // indexed.
        binding.listItems.setOnItemClickListener { _, _, position, _ -> pickFavorite(favorites[position]) }
        getFavorites()
    }

    private fun getFavorites() {
        val app = application as MvpApp
        val data = mapOf(
            "cdPessoaUsuario" to app.dataManager.dataLogin_2.id,
            "cdTipoOrigem" to "6",
            "cdFilial" to app.configService.cdFilial,
            "cdApp" to app.configService.cdApp
        )
        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().listaCorridaFavorito(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val result = response.body()?.body?.favoritesResponse?.favoritesResult
                    // Both a null and an empty answer show the no-data state, and favorites stays
                    // empty.
                    if (result.isNullOrEmpty()) {
                        Utils.noData(this@FavoritesActivity)
                        return
                    }
                    val addressService = AddressService()
                    // Each row fills a new AddressModel("init"), and the value setObjectAddress
                    // returns is what is kept.
                    favorites = result.map { addressService.setObjectAddress(it, AddressModel("init")) }
                    // Only completeAddress is shown, so two favourites with the same text look the
                    // same but keep their own coordinates.
                    binding.listItems.adapter = ArrayAdapter(this@FavoritesActivity, android.R.layout.simple_list_item_1, favorites.map { it.completeAddress })
                    Utils.loaded(this@FavoritesActivity)
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    // A network failure shows the same no-data state as an empty answer, and
                    // nothing is retried.
                    Utils.noData(this@FavoritesActivity)
                }
            })
    }

    private fun pickFavorite(address: AddressModel) {
        // The extras MapHelper.setAddressPosition reads; "F" lets the main screen update the
        // favourite when its number is completed
        val intent = Intent()
        intent.putExtra("completeAddress", address.completeAddress)
        intent.putExtra("latitude", address.lat)
        intent.putExtra("longitude", address.lng)
        intent.putExtra("type", address.type)
        intent.putExtra("source", "F")
        intent.putExtra("place", address.place)
        intent.putExtra("number", address.number)
        intent.putExtra("zipcode", address.zipCode)
        // Each field of the chosen address goes in its own extra, so the caller never needs the
        // AddressModel itself.
        setResult(Constants.RESULT_ADDRESS_CODE, intent)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
